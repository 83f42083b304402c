package app.telsabex.callbacks;

import android.content.Context;
import android.content.Intent;
import android.webkit.ValueCallback;

import cn.sh.wave.telsabex.TelsaBexCapturePlugin;
import cn.sh.wave.telsabex.TelsaBexMediaPlugin;
import cn.sh.wave.telsabex.TelsaBexUpdatePlugin;

import com.capacitorjs.plugins.statusbar.StatusBarPlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.cordova.MockCordovaWebViewImpl;

import activity.CapacitorActivity;

import java.util.concurrent.ThreadPoolExecutor;

import emojisupport.EmojiFontProvider;

import emoji.EmojiInitializer;

/**
 * A {@link Runnable} that invokes the action selected by {@link #kind} on a target object.
 */
public final class PluginTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;
    public final Object call;

    /**
     * Note the argument order: this constructor takes value before call, while the Object one
     * below takes call before value.
     */
    public PluginTask(Plugin target, Object value, PluginCall call, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.call = call;
    }

    @Override
    public final void run() {
        // The runtime types of target, value and call must match the kind, or the casts throw
        // ClassCastException when run.
        switch (kind) {
            case 0:
                TelsaBexCapturePlugin.runSetGuard((TelsaBexCapturePlugin) target, (PluginCall) call, (CapacitorActivity) value);
                break;
            case 1:
                TelsaBexMediaPlugin.invokeSaveLauncher((TelsaBexMediaPlugin) target, (PluginCall) call, (Intent) value);
                break;
            case 2:
                TelsaBexUpdatePlugin.handleUpdateResult((TelsaBexUpdatePlugin) target, (ResultTask) value, (PluginCall) call);
                break;
            case 3:
                TelsaBexUpdatePlugin.handleUpdateAction((TelsaBexUpdatePlugin) target, (ActionTask) value, (PluginCall) call);
                break;
            case 4:
                {
                    EmojiInitializer loader = (EmojiInitializer) target;
                    EmojiFontProvider callback = (EmojiFontProvider) call;
                    ThreadPoolExecutor executor = (ThreadPoolExecutor) value;
                    try {
                        // Any failure here, including a null config, reaches the catch below, so
                        // the callback always hears about a failed start.
                        androidx.emoji2.text.q_2 config = EmojiFontProvider.createConfig((Context) loader.context);
                        if (config == null) {
                            throw new RuntimeException("EmojiCompat font provider not available on this device.");
                        }
                        // Hand the loading executor to the metadata loader before starting the load.
                        androidx.emoji2.text.p_2 metadataLoader = (androidx.emoji2.text.p_2) config.a;
                        // The field is written under the loader's own lock so the loader sees the
                        // executor before the load begins.
                        synchronized (metadataLoader.d) {
                            metadataLoader.f = executor;
                        }
                        config.a.v(new androidx.emoji2.text.k_2(callback, executor));
                    } catch (Throwable e) {
                        // No load will use the executor after a failure, so it is shut down to
                        // release its threads.
                        callback.onFailed(e);
                        executor.shutdown();
                    }
                    break;
                }
            case 5:
                StatusBarPlugin.g((StatusBarPlugin) target, (Boolean) value, (PluginCall) call);
                break;
            default:
                // Every kind other than 0 to 5 lands here, with call holding a String.
                MockCordovaWebViewImpl.a((MockCordovaWebViewImpl) target, (String) call, (ValueCallback<String>) value);
                break;
        }
    }

    public PluginTask(Object target, Object call, Object value, int kind) {
        this.kind = kind;
        this.target = target;
        this.call = call;
        this.value = value;
    }
}
