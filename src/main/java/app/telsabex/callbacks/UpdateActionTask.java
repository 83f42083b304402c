/*
 * Binds an update plugin and its call so that one chosen update step can run later as an
 * ActionTask, with its UpdateException, IOException or JSONException passed on to whoever runs it.
 */
package app.telsabex.callbacks;

import cn.sh.wave.telsabex.TelsaBexUpdatePlugin;

import com.getcapacitor.PluginCall;

import java.io.IOException;

import org.json.JSONException;

/** An {@link ActionTask} backed by a {@link TelsaBexUpdatePlugin} method and the plugin call. */
public final class UpdateActionTask implements ActionTask {
    public final int mode;
    public final TelsaBexUpdatePlugin plugin;
    public final PluginCall call;

    public UpdateActionTask(TelsaBexUpdatePlugin plugin, PluginCall call, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.call = call;
    }

    @Override
    public final void run() throws UpdateException, IOException, JSONException {
        // Mode picks the static plugin method, and each one receives the same plugin and call.
        switch (mode) {
            case 0:
                TelsaBexUpdatePlugin.downloadStaged(plugin, call);
                break;
            case 1:
                TelsaBexUpdatePlugin.checkInstallSettings(plugin, call);
                break;
            // Any mode other than 0 or 1, for example 2 or -1, falls through to continueStaged.
            default:
                TelsaBexUpdatePlugin.continueStaged(plugin, call);
                break;
        }
    }
}
