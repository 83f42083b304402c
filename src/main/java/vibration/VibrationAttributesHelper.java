package vibration;

import android.os.VibrationAttributes;

/** API 33 (Android 13) calls of the Alarm plugin: vibration tagged with alarm usage. */
public final class VibrationAttributesHelper {
    private VibrationAttributesHelper() {
    }

    /** Nothing to prepare: VibrationAttributes is part of the framework from API 30, and the caller checks API 33. */
    public static void initVibrationAttributesApi() {
    }

    public static VibrationAttributes.Builder newVibrationAttributesBuilder() {
        return new VibrationAttributes.Builder();
    }

    public static VibrationAttributes.Builder setAlarmUsage(VibrationAttributes.Builder builder) {
        return builder.setUsage(VibrationAttributes.USAGE_ALARM);
    }
}
