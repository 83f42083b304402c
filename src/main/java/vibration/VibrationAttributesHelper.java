/*
 * Builds VibrationAttributes that mark a vibration as an alarm; callers must check for API 33
 * first.
 */
package vibration;

import android.os.VibrationAttributes;

/** API 33 (Android 13) calls of the Alarm plugin: vibration tagged with alarm usage. */
public final class VibrationAttributesHelper {
    private VibrationAttributesHelper() {
    }

    public static VibrationAttributes.Builder newVibrationAttributesBuilder() {
        return new VibrationAttributes.Builder();
    }

    public static VibrationAttributes.Builder setAlarmUsage(VibrationAttributes.Builder builder) {
        // setUsage returns the same builder, so the call can be chained.
        return builder.setUsage(VibrationAttributes.USAGE_ALARM);
    }
}
