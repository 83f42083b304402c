package app.telsabex.callbacks;

import android.net.Uri;

import cn.sh.wave.telsabex.TelsaBexMediaPlugin;
import cn.sh.wave.telsabex.TelsaBexWechatPlugin;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;

import java.io.File;

/**
 * A {@link Runnable} that invokes the action selected by {@link #mode} on an owner object.
 */
public final class PluginActionTask implements Runnable {
    public final int mode;
    public final Object owner;
    public final Object value;
    /**
     * Comparable lets this field hold either a Uri (mode 0) or a String (mode 1).
     */
    public final Comparable<?> extra;
    public final PluginCall call;

    public PluginActionTask(Object owner, Object value, Comparable<?> extra, PluginCall call, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
        this.extra = extra;
        this.call = call;
    }

    public PluginActionTask(TelsaBexWechatPlugin owner, PluginCall call, String token, String state) {
        // Fixes mode 1, with the token in value and the state in extra.
        this(owner, token, state, call, 1);
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                TelsaBexMediaPlugin.invokeDocumentCopy((TelsaBexMediaPlugin) owner, (File) value, (Uri) extra, call);
                break;
            case 1:
                TelsaBexWechatPlugin.invokeAuthorization((TelsaBexWechatPlugin) owner, call, (String) value, (String) extra);
                break;
            default:
                // Any mode other than 0 or 1 is treated as a bridge dispatch.
                Bridge.a((Bridge) owner, (PluginHandle) value, (String) extra, call);
                break;
        }
    }
}
