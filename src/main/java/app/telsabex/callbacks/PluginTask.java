/*
 * Packages one deferred plugin step as a Runnable: the constructor stores a target, a value and a
 * call, and run casts them according to kind before dispatching. Kind 0 calls runSetGuard with an
 * activity, 1 launches a save-document intent, 2 runs a ResultTask and 3 runs an ActionTask
 * through the update plugin. Each cast must match its kind, or run throws ClassCastException, and
 * an unknown kind does nothing.
 */
package app.telsabex.callbacks;

import android.content.Intent;

import cn.sh.wave.telsabex.TelsaBexCapturePlugin;
import cn.sh.wave.telsabex.TelsaBexMediaPlugin;
import cn.sh.wave.telsabex.TelsaBexUpdatePlugin;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

/**
 * A {@link Runnable} that invokes the action selected by {@link #kind} on a target object.
 */
public final class PluginTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;
    public final Object call;

    public PluginTask(Plugin target, Object value, PluginCall call, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                TelsaBexCapturePlugin.runSetGuard((TelsaBexCapturePlugin) target, (PluginCall) call, (BridgeActivity) value);
                break;
            case 1:
                ((TelsaBexMediaPlugin) target).launchSaveDocument((PluginCall) call, (Intent) value);
                break;
            case 2:
                TelsaBexUpdatePlugin.runResult((TelsaBexUpdatePlugin) target, (ResultTask) value, (PluginCall) call);
                break;
            case 3:
                TelsaBexUpdatePlugin.runAction((TelsaBexUpdatePlugin) target, (ActionTask) value, (PluginCall) call);
                break;
        }
    }

    /**
     * Takes its arguments in target, call, value order and with no static types, unlike the
     * Plugin/PluginCall constructor above.
     */
    public PluginTask(Object target, Object call, Object value, int kind) {
        this.kind = kind;
        this.target = target;
        this.call = call;
        this.value = value;
    }
}
