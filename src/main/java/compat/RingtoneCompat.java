/*
 * Callers must check for API 28 first; setLooping makes the ringtone repeat until stopped.
 */
package compat;

import android.media.Ringtone;

/** API 28 (Android 9) call of the Alarm plugin's fallback ringtone. */
public final class RingtoneCompat {
    private RingtoneCompat() {
    }

    public static void prepareLooping(Ringtone ringtone) {
        ringtone.setLooping(true);
    }
}
