package app.telsabex.callbacks;

import android.net.Uri;

import cn.sh.wave.telsabex.TelsaBexMediaPlugin;
import cn.sh.wave.telsabex.TelsaBexWechatPlugin;

import com.getcapacitor.PluginCall;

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

    public PluginActionTask(TelsaBexWechatPlugin owner, PluginCall call, String appId, String state) {
        // Fixes mode 1, with the appId in value and the state in extra.
        this(owner, appId, state, call, 1);
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ((TelsaBexMediaPlugin) owner).copyExportAndResolve((File) value, (Uri) extra, call);
                break;
            case 1:
                ((TelsaBexWechatPlugin) owner).startAuthorization(call, (String) value, (String) extra);
                break;
        }
    }
}
