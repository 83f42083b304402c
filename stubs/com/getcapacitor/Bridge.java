// Stand-in for Capacitor's Android runtime (not here): creates and loads the registered plugins, calls their
// @PluginMethod methods by plugin and method name, hands plugin events to listeners, routes activity results
// to @ActivityCallback methods and forwards the activity's lifecycle.
package com.getcapacitor;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    /** Request codes of activities started for a plugin count up from here. */
    private static final int FIRST_REQUEST_CODE = 0x5000;

    private final BridgeActivity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Map<Integer, Object[]> pendingResults = new HashMap<>();
    private final Handler pluginHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int nextRequestCode = FIRST_REQUEST_CODE;

    public Bridge(BridgeActivity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        HandlerThread thread = new HandlerThread("CapacitorPlugins");
        thread.start();
        pluginHandler = new Handler(thread.getLooper());
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), error);
            }
        }
    }

    public BridgeActivity getActivity() {
        return activity;
    }

    /** Runs on the plugins' background thread. */
    public void execute(Runnable runnable) {
        pluginHandler.post(runnable);
    }

    public void executeOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** The web layer's call: runs the plugin's @PluginMethod on the plugins' thread; the answer goes to the call's listener. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        execute(() -> {
            Plugin plugin = plugins.get(pluginName);
            Method method = null;
            if (plugin != null) {
                for (Method candidate : plugin.getClass().getMethods()) {
                    if (candidate.getName().equals(methodName) && candidate.isAnnotationPresent(PluginMethod.class)) {
                        method = candidate;
                    }
                }
            }
            if (method == null) {
                call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android", "UNIMPLEMENTED");
                return;
            }
            try {
                method.invoke(plugin, call);
            } catch (InvocationTargetException error) {
                call.reject(String.valueOf(error.getCause()));
            } catch (IllegalAccessException error) {
                call.reject(error.toString());
            }
        });
    }

    /** The web layer's addListener: every event of that name from that plugin resolves the call again. */
    public synchronized void addListener(String pluginName, String eventName, PluginCall call) {
        listeners.computeIfAbsent(pluginName + "/" + eventName, key -> new ArrayList<>()).add(call);
    }

    void notifyListeners(Plugin plugin, String eventName, JSObject data) {
        List<PluginCall> calls;
        synchronized (this) {
            String name = plugin.getClass().getAnnotation(CapacitorPlugin.class).name();
            calls = new ArrayList<>(listeners.getOrDefault(name + "/" + eventName, new ArrayList<>()));
        }
        for (PluginCall call : calls) {
            call.resolve(data);
        }
    }

    void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
        int requestCode;
        synchronized (this) {
            requestCode = nextRequestCode++;
            pendingResults.put(requestCode, new Object[] {plugin, call, callbackName});
        }
        activity.startActivityForResult(intent, requestCode);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        Object[] pending;
        synchronized (this) {
            pending = pendingResults.remove(requestCode);
        }
        if (pending == null) {
            return;
        }
        Plugin plugin = (Plugin) pending[0];
        for (Method method : plugin.getClass().getDeclaredMethods()) {
            if (method.getName().equals(pending[2]) && method.isAnnotationPresent(ActivityCallback.class)) {
                try {
                    method.setAccessible(true);
                    method.invoke(plugin, pending[1], new ActivityResult(resultCode, data));
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException("Activity callback " + pending[2] + " failed", error);
                }
                return;
            }
        }
    }

    void onPause() {
        plugins.values().forEach(Plugin::handleOnPause);
    }

    void onResume() {
        plugins.values().forEach(Plugin::handleOnResume);
    }

    void onDestroy() {
        plugins.values().forEach(Plugin::handleOnDestroy);
        pluginHandler.getLooper().quitSafely();
    }
}
