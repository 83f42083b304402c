/*
 * Relays each audio focus change code, unchanged, to the static handler on TelsaBexAlarmPlugin,
 * and keeps no state of its own.
 */
package app.telsabex.callbacks;

import android.media.AudioManager;

import cn.sh.wave.telsabex.TelsaBexAlarmPlugin;

/** Forwards audio focus changes to {@link TelsaBexAlarmPlugin}. */
public final class AudioFocusListener
        implements AudioManager.OnAudioFocusChangeListener {
    @Override
    public final void onAudioFocusChange(int focusChange) {
        TelsaBexAlarmPlugin.handleAudioFocusChange(focusChange);
    }
}
