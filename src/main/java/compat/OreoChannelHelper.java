/*
 * Wraps the API 26 calls so they stay behind the caller's SDK check. createAlarmChannel builds the
 * channel and the configure methods shape it. Those must run before the channel is submitted,
 * because the system fixes most of a channel's settings once it exists.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

import cn.sh.wave.telsabex.TelsaBexAlarmPlugin;

/** API 26 (Android 8.0) calls of the Alarm plugin: its notification channel and audio focus requests. */
public final class OreoChannelHelper {
    private OreoChannelHelper() {
    }

    public static NotificationChannel getAlarmChannel(NotificationManager manager) {
        // Gives null while no channel with this id has been created.
        return manager.getNotificationChannel(TelsaBexAlarmPlugin.CHANNEL_ID);
    }

    public static NotificationChannel createAlarmChannel() {
        NotificationChannel channel = new NotificationChannel(
                TelsaBexAlarmPlugin.CHANNEL_ID,
                TelsaBexAlarmPlugin.CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(TelsaBexAlarmPlugin.CHANNEL_DESCRIPTION);
        return channel;
    }

    public static void configureLights(NotificationChannel channel) {
        channel.enableLights(true);
    }

    public static void configureBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void configureVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void configureLockscreen(NotificationChannel channel) {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }

    public static void configureBypassDnd(NotificationChannel channel) {
        channel.setBypassDnd(true);
    }

    /** The same focus the pre-26 path asks for: transient, letting others duck. */
    public static AudioFocusRequest.Builder newAudioFocusRequestBuilder() {
        // Returned unbuilt, so the caller can add more to the request before build.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    }

    public static int requestAudioFocusRequest(AudioManager manager, AudioFocusRequest request) {
        return manager.requestAudioFocus(request);
    }

    public static int abandonAudioFocusRequest(AudioManager manager, AudioFocusRequest request) {
        // This must be the same request object that was passed to requestAudioFocusRequest, or the
        // focus is not released.
        return manager.abandonAudioFocusRequest(request);
    }
}
