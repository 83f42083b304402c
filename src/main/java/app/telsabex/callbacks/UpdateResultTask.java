/*
 * Defers one install or settings step of the update plugin, returning its JSObject result or
 * throwing UpdateException. The single bound argument is cast by mode: a File for modes 0 and 1,
 * and a PackageInfo otherwise.
 */
package app.telsabex.callbacks;

import android.content.pm.PackageInfo;

import cn.sh.wave.telsabex.TelsaBexUpdatePlugin;

import com.getcapacitor.JSObject;

import java.io.File;

/** A {@link ResultTask} backed by a {@link TelsaBexUpdatePlugin} method and one bound argument. */
public final class UpdateResultTask implements ResultTask {
    public final int mode;
    public final TelsaBexUpdatePlugin plugin;
    public final Object arg;

    public UpdateResultTask(TelsaBexUpdatePlugin plugin, Object arg, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.arg = arg;
    }

    @Override
    public final JSObject run() throws UpdateException {
        switch (mode) {
            case 0:
                return TelsaBexUpdatePlugin.installStaged(plugin, (File) arg);
            case 1:
                return TelsaBexUpdatePlugin.installDownloaded(plugin, (File) arg);
            // Every mode other than 0 and 1 opens settings, so arg must then be a PackageInfo.
            default:
                return TelsaBexUpdatePlugin.openSettingsFor(plugin, (PackageInfo) arg);
        }
    }
}
