/*
 * Exposes a native alarm to the web layer through Capacitor. startAlarm first stops any previous
 * alarm, then takes a wake lock, plays looping alarm audio, starts a vibration waveform, posts an
 * ongoing full-screen notification and schedules an automatic stop after five minutes. stopAlarm,
 * the auto-stop callback and handleOnDestroy all go through stopAlarmLocked, which undoes each of
 * those steps. Every mutable field is read and written under alarmLock, and the helpers suffixed
 * Locked assume the caller already holds it. openAlarmSettings is separate from the alarm state:
 * it tries a chain of system settings screens until one launches.
 */
package cn.sh.wave.telsabex;

import app.telsabex.callbacks.AudioFocusListener;

import compat.RingtoneCompat;
import compat.OreoChannelHelper;

import vibration.VibrationAttributesHelper;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

/**
 * Registered with Capacitor under the name the JavaScript side uses to reach startAlarm,
 * stopAlarm, getAlarmStatus and openAlarmSettings.
 */
@CapacitorPlugin(name = "TelsaBexAlarm")
public class TelsaBexAlarmPlugin extends Plugin {

    /**
     * The same id is used when creating the channel, when building the notification and in the
     * channel settings intent. An app cannot change a channel's sound or vibration after the
     * channel is created, so changing those settings needs a new id.
     */
    public static final String CHANNEL_ID = "telsabex-maternity-alarm";
    public static final String CHANNEL_NAME = "TelsaBex 分娩紧急强提醒";
    public static final String CHANNEL_DESCRIPTION =
            "检测到猫咪临产、分娩或难产异常时触发闹钟级响铃、持续震动与锁屏强提醒";
    private static final String WAKELOCK_TAG = "TelsaBex:MaternityAlarmWakeLock";
    /**
     * Five minutes in milliseconds (5 * 60 * 1000 = 300000). It is both the wake lock timeout and
     * the auto-stop delay, so the two end at about the same time.
     */
    private static final long MAX_WAKELOCK_MS = 5 * 60 * 1000L;
    private static final String ACTION_MATERNITY_ALARM =
            "cn.sh.wave.telsabex.action.MATERNITY_ALARM";
    /**
     * Serves as both the notification id and the PendingIntent request code, so a new alarm
     * replaces the previous notification and intent instead of adding another.
     */
    private static final int ALARM_NOTIFICATION_ID = 4208;

    /**
     * Timings in milliseconds, starting with a delay: wait 0, buzz 600, pause 250, buzz 600, pause
     * 250, buzz 800, which makes a 2500 ms cycle. The same array is set on the channel and used
     * for direct vibration.
     */
    private static final long[] VIBRATION_PATTERN = new long[] {
            0L, 600L, 250L, 600L, 250L, 800L
    };

    /**
     * Guards every mutable field below. Methods ending in Locked expect the caller to hold it.
     */
    private final Object alarmLock = new Object();
    /**
     * Runs the auto-stop on the main looper. removeCallbacks only works with this same handler and
     * the same runnable instance.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One listener instance is kept so that the listener-based abandonAudioFocus call passes the
     * same object that requested focus.
     */
    private final AudioManager.OnAudioFocusChangeListener audioFocusListener =
            new AudioFocusListener();

    /**
     * startAudioLocked sets at most one of mediaPlayer and fallbackRingtone. stopAudioLocked
     * stops, releases and nulls both.
     */
    private MediaPlayer mediaPlayer;
    private Ringtone fallbackRingtone;
    /**
     * Stored so that abandonAudioFocusLocked can give up the exact request made on Oreo and later.
     */
    private AudioFocusRequest audioFocusRequest;
    private PowerManager.WakeLock wakeLock;
    /**
     * The pending auto-stop callback, or null when none is scheduled.
     */
    private Runnable autoStopRunnable;
    /**
     * Reported by buildStatusObjectLocked. active is set even when audio or vibration failed to
     * start, so callers need audioPlaying and vibrating to know what is actually running.
     */
    private boolean active;
    private boolean audioPlaying;
    private boolean vibrating;
    private String activeAlertId;

    // Focus changes are ignored; the alarm keeps its current state.
    public static void handleAudioFocusChange(int focusChange) { }

    /**
     * Creates the channel as soon as the plugin loads, so it exists with alarm settings before the
     * first notification is posted or the channel settings screen is opened.
     */
    @Override
    public void load() {
        super.load();
        Context context = getContext();
        if (context != null) {
            ensureAlarmChannel(context.getApplicationContext());
        }
    }

    /**
     * Tears the alarm down when the host is destroyed, so no looping audio, vibration, wake lock
     * or ongoing notification is left behind. stopAlarmLocked accepts a null context and then
     * skips only the steps that need one.
     */
    @Override
    public void handleOnDestroy() {
        Context context = getContext();
        Context applicationContext = context != null ? context.getApplicationContext() : null;
        synchronized (alarmLock) {
            stopAlarmLocked(applicationContext);
            setActivityWakeFlags(false);
        }
        super.handleOnDestroy();
    }

    /**
     * Blank or missing options fall back to defaults through nonEmptyOrDefault. Only an explicit
     * false turns off repeating vibration: a missing value yields the default TRUE, and a null
     * would also compare unequal to FALSE.
     */
    @PluginMethod
    public void startAlarm(PluginCall call) {
        Context context = getContext();
        if (context == null) {
            call.reject("TelsaBex context unavailable");
            return;
        }
        Context appContext = context.getApplicationContext();
        String title = nonEmptyOrDefault(
                call.getString("title"), "TelsaBex 分娩紧急提醒");
        String body = nonEmptyOrDefault(
                call.getString("body"), "检测到猫咪疑似进入分娩或出现产程异常，请立即查看现场。");
        String alertId = nonEmptyOrDefault(call.getString("alertId"), "maternity-alarm");
        String soundMode = nonEmptyOrDefault(call.getString("soundMode"), "siren");
        boolean repeatVibration = !Boolean.FALSE.equals(
                call.getBoolean("repeatVibration", Boolean.TRUE));

        // Stopping first makes a second start replace the running alarm. The old player,
        // vibration, wake lock, notification and pending auto-stop are released before new ones
        // are created, so nothing is doubled.
        synchronized (alarmLock) {
            ensureAlarmChannel(appContext);
            stopAlarmLocked(appContext);
            active = true;
            activeAlertId = alertId;
            acquireWakeLockLocked(appContext);
            // Audio and vibration report success separately. If one fails, the other keeps
            // running, and the failure shows only in the status flags.
            audioPlaying = startAudioLocked(appContext, soundMode);
            vibrating = startVibrationLocked(appContext, repeatVibration);
            postAlarmNotificationLocked(appContext, title, body, alertId);
            scheduleAutoStopLocked(appContext);
            setActivityWakeFlags(true);
            // Resolving while still holding the lock means the status matches exactly the state
            // just set, with no concurrent stop in between.
            call.resolve(buildStatusObjectLocked(appContext));
        }
    }

    /**
     * Also works when nothing is active: every stop step checks for null before releasing, and the
     * call still resolves with the idle status.
     */
    @PluginMethod
    public void stopAlarm(PluginCall call) {
        Context context = getContext();
        Context appContext = context != null ? context.getApplicationContext() : null;
        synchronized (alarmLock) {
            stopAlarmLocked(appContext);
            setActivityWakeFlags(false);
            call.resolve(buildStatusObjectLocked(appContext));
        }
    }

    /**
     * Ensures the channel again so that canBypassDnd is read from an existing channel. With no
     * context, the status reports notifications disabled and no DND bypass.
     */
    @PluginMethod
    public void getAlarmStatus(PluginCall call) {
        Context context = getContext();
        Context appContext = context != null ? context.getApplicationContext() : null;
        synchronized (alarmLock) {
            if (appContext != null) {
                ensureAlarmChannel(appContext);
            }
            call.resolve(buildStatusObjectLocked(appContext));
        }
    }

    /**
     * Tries settings screens from the most to the least specific and stops at the first that
     * launches. On Oreo and later that is the alarm channel page, then the app's notification
     * page, then app details; before Oreo it is app details. The result says only whether a screen
     * opened, not what the user changed there.
     */
    @PluginMethod
    public void openAlarmSettings(PluginCall call) {
        Context context = getContext();
        if (context == null) {
            JSObject result = new JSObject();
            result.put("opened", false);
            call.resolve(result);
            return;
        }
        Context appContext = context.getApplicationContext();
        ensureAlarmChannel(appContext);

        boolean opened = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent channelSettings = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            channelSettings.putExtra(Settings.EXTRA_APP_PACKAGE, appContext.getPackageName());
            channelSettings.putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL_ID);
            opened = launchSettingsIntent(appContext, channelSettings);
        } else {
            Intent appDetail = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            appDetail.setData(Uri.fromParts("package", appContext.getPackageName(), null));
            opened = launchSettingsIntent(appContext, appDetail);
        }
        if (!opened && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent appNotification = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            appNotification.putExtra(Settings.EXTRA_APP_PACKAGE, appContext.getPackageName());
            opened = launchSettingsIntent(appContext, appNotification);
        }
        if (!opened) {
            Intent appDetail = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            appDetail.setData(Uri.fromParts("package", appContext.getPackageName(), null));
            opened = launchSettingsIntent(appContext, appDetail);
        }
        JSObject result = new JSObject();
        result.put("opened", opened);
        call.resolve(result);
    }

    /**
     * Returns true when startActivity does not throw. An unhandled action raises
     * ActivityNotFoundException, which is a RuntimeException, so the method returns false. Without
     * a foreground activity, the application context needs FLAG_ACTIVITY_NEW_TASK to start an
     * activity.
     */
    private boolean launchSettingsIntent(Context context, Intent intent) {
        try {
            Activity activity = getActivity();
            if (activity != null) {
                activity.startActivity(intent);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Creates the channel only if it is missing; an existing channel, including one the user has
     * edited, is left as it is. Channels do not exist before Oreo, so there the method does
     * nothing.
     */
    private void ensureAlarmChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        NotificationChannel existing = OreoChannelHelper.getAlarmChannel(manager);
        if (existing != null) {
            return;
        }
        NotificationChannel channel =
                OreoChannelHelper.createAlarmChannel();
        OreoChannelHelper.configureLights(channel);
        OreoChannelHelper.configureBadge(channel);
        channel.setVibrationPattern(VIBRATION_PATTERN);
        OreoChannelHelper.configureVibration(channel);
        OreoChannelHelper.configureLockscreen(channel);
        OreoChannelHelper.configureBypassDnd(channel);
        // Uses the siren order, so the channel sound is the default alarm sound if one exists,
        // otherwise the ringtone, otherwise the notification sound. If there is no default at all,
        // the channel is created without a custom sound.
        Uri alarmUri = firstAvailableAlarmUri("siren");
        if (alarmUri != null) {
            channel.setSound(alarmUri, buildAlarmAudioAttributes());
        }
        manager.createNotificationChannel(channel);
    }

    private Uri firstAvailableAlarmUri(String soundMode) {
        List<Uri> candidates = resolveCandidateAlarmUris(soundMode);
        return candidates.isEmpty() ? null : candidates.get(0);
    }

    /**
     * Builds an ordered list of default sound URIs with no duplicates. For chime the order is
     * notification, ringtone, alarm; for any other mode, including an unknown value, it is alarm,
     * ringtone, notification. Example: in siren mode, if the alarm and ringtone defaults share one
     * URI, the list has two entries: that shared URI, then the notification URI.
     */
    private List<Uri> resolveCandidateAlarmUris(String soundMode) {
        boolean prefersChime = "chime".equals(soundMode);
        int[] order;
        if (prefersChime) {
            order = new int[] {
                    RingtoneManager.TYPE_NOTIFICATION,
                    RingtoneManager.TYPE_RINGTONE,
                    RingtoneManager.TYPE_ALARM,
            };
        } else {
            order = new int[] {
                    RingtoneManager.TYPE_ALARM,
                    RingtoneManager.TYPE_RINGTONE,
                    RingtoneManager.TYPE_NOTIFICATION,
            };
        }
        List<Uri> uris = new ArrayList<>();
        for (int type : order) {
            Uri uri = RingtoneManager.getDefaultUri(type);
            if (uri != null && !uris.contains(uri)) {
                uris.add(uri);
            }
        }
        return uris;
    }

    private AudioAttributes buildAlarmAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    /**
     * Tries every candidate with MediaPlayer first, and only then tries the same candidates as
     * Ringtone objects, returning true at the first that starts. Focus is requested once before
     * any attempt and is abandoned if every attempt fails, so a false result leaves no focus held.
     */
    private boolean startAudioLocked(Context context, String soundMode) {
        List<Uri> candidates = resolveCandidateAlarmUris(soundMode);
        if (candidates.isEmpty()) {
            return false;
        }
        requestAudioFocusLocked(context);
        AudioAttributes attrs = buildAlarmAudioAttributes();
        // Chime plays at a gain of 0.72 on both channels; every other mode plays at full gain.
        float volume = "chime".equals(soundMode) ? 0.72f : 1.0f;
        for (Uri uri : candidates) {
            MediaPlayer player = new MediaPlayer();
            try {
                player.setAudioAttributes(attrs);
                player.setDataSource(context, uri);
                player.setLooping(true);
                player.setVolume(volume, volume);
                // prepare runs synchronously, so a URI that cannot be opened fails here and the
                // loop moves on to the next candidate.
                player.prepare();
                player.start();
                mediaPlayer = player;
                return true;
            } catch (Exception ignored) {
                // A player that failed part-way is released, so its native resources are not held
                // while the next URI is tried.
                try {
                    player.release();
                } catch (RuntimeException ignoredRelease) {
                    // Ignore cleanup failure for unsupported ringtone URIs.
                }
            }
        }
        for (Uri uri : candidates) {
            try {
                Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
                if (ringtone == null) {
                    continue;
                }
                ringtone.setAudioAttributes(attrs);
                // Looping through RingtoneCompat is applied only on Android P and later; older
                // versions keep the ringtone's default behaviour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    RingtoneCompat.prepareLooping(ringtone);
                }
                ringtone.play();
                fallbackRingtone = ringtone;
                return true;
            } catch (RuntimeException ignored) {
                // Try the next candidate URI.
            }
        }
        abandonAudioFocusLocked(context);
        return false;
    }

    /**
     * Requests focus with alarm usage. On Oreo and later, the request object is stored before it
     * is submitted, so abandonAudioFocusLocked can release it even if the request call throws.
     * Before Oreo, the code asks for transient, may-duck focus on the alarm stream.
     */
    private void requestAudioFocusLocked(Context context) {
        AudioManager manager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioFocusRequest request = OreoChannelHelper.newAudioFocusRequestBuilder()
                        .setAudioAttributes(buildAlarmAudioAttributes())
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .build();
                audioFocusRequest = request;
                OreoChannelHelper.requestAudioFocusRequest(manager, request);
            } else {
                manager.requestAudioFocus(
                        audioFocusListener,
                        AudioManager.STREAM_ALARM,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            }
        } catch (RuntimeException ignored) {
            // Audio focus is best-effort; playback can still continue without it.
        }
    }

    /**
     * Clears the stored request on every path, so the next start builds a fresh one. On Oreo and
     * later with no stored request, it falls back to abandoning by listener.
     */
    private void abandonAudioFocusLocked(Context context) {
        if (context == null) {
            audioFocusRequest = null;
            return;
        }
        AudioManager manager =
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) {
            audioFocusRequest = null;
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioFocusRequest != null) {
                    OreoChannelHelper.abandonAudioFocusRequest(manager, audioFocusRequest);
                } else {
                    manager.abandonAudioFocus(audioFocusListener);
                }
            } else {
                manager.abandonAudioFocus(audioFocusListener);
            }
        } catch (RuntimeException ignored) {
            // Best-effort release only.
        }
        audioFocusRequest = null;
    }

    /**
     * Returns false on devices without a vibrator. A repeat index of 0 restarts the pattern from
     * its first entry, so vibration continues until cancelled; -1 plays the 2500 ms pattern once.
     * Android 13 and later pass vibration attributes with alarm usage, Oreo through 12 pass the
     * alarm audio attributes, and older versions use the legacy pattern call.
     */
    private boolean startVibrationLocked(Context context, boolean repeat) {
        Vibrator vibrator = getVibrator(context);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return false;
        }
        int repeatIndex = repeat ? 0 : -1;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                VibrationEffect effect = VibrationEffect.createWaveform(
                        VIBRATION_PATTERN,
                        repeatIndex);
                vibrator.vibrate(
                        effect,
                        VibrationAttributesHelper.setAlarmUsage(VibrationAttributesHelper.newVibrationAttributesBuilder()).build());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                VibrationEffect effect = VibrationEffect.createWaveform(
                        VIBRATION_PATTERN,
                        repeatIndex);
                vibrator.vibrate(effect, buildAlarmAudioAttributes());
            } else {
                vibrator.vibrate(VIBRATION_PATTERN, repeatIndex);
            }
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Android 12 and later get the default vibrator through VibratorManager; earlier versions use
     * the vibrator service directly. With no context it returns null, so the stop path skips
     * cancelling.
     */
    private Vibrator getVibrator(Context context) {
        if (context == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager =
                    (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return manager != null ? manager.getDefaultVibrator() : null;
        }
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Clears audioPlaying before any release, so the status is idle even if cleanup throws. Stop
     * and release are in separate try blocks so that a failing stop still lets the player be reset
     * and released. Focus is abandoned last.
     */
    private void stopAudioLocked(Context context) {
        audioPlaying = false;
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (RuntimeException ignored) {
                // Best-effort stop for long-running alarm playback.
            }
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (RuntimeException ignored) {
                // Best-effort cleanup only.
            }
            mediaPlayer = null;
        }
        if (fallbackRingtone != null) {
            try {
                if (fallbackRingtone.isPlaying()) {
                    fallbackRingtone.stop();
                }
            } catch (RuntimeException ignored) {
                // Best-effort cleanup only.
            }
            fallbackRingtone = null;
        }
        abandonAudioFocusLocked(context);
    }

    /**
     * Clears the flag first; with no context or no vibrator, nothing is cancelled.
     */
    private void stopVibrationLocked(Context context) {
        vibrating = false;
        Vibrator vibrator = getVibrator(context);
        if (vibrator == null) {
            return;
        }
        try {
            vibrator.cancel();
        } catch (RuntimeException ignored) {
            // Best-effort cancellation only.
        }
    }

    /**
     * A partial wake lock keeps the CPU running while the screen is off. It is not
     * reference-counted, so one release frees it however many times it was acquired. The timed
     * acquire releases it after 300000 ms even if no stop runs. If creation or acquisition throws,
     * the field is cleared and the alarm continues without a wake lock.
     */
    private void acquireWakeLockLocked(Context context) {
        PowerManager manager =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            if (wakeLock == null) {
                wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
                wakeLock.setReferenceCounted(false);
            }
            if (!wakeLock.isHeld()) {
                wakeLock.acquire(MAX_WAKELOCK_MS);
            }
        } catch (RuntimeException ignored) {
            wakeLock = null;
        }
    }

    /**
     * Releases the lock only if it is still held, since a timed lock may already have expired. It
     * then drops the reference so the next start creates a new lock.
     */
    private void releaseWakeLockLocked() {
        if (wakeLock == null) {
            return;
        }
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (RuntimeException ignored) {
            // Ignore wake lock cleanup failure.
        }
        wakeLock = null;
    }

    /**
     * Replaces any earlier pending stop, then posts a stop to the main thread after 300000 ms. The
     * captured context is the application context that startAlarm passed in.
     */
    private void scheduleAutoStopLocked(Context context) {
        cancelAutoStopLocked();
        autoStopRunnable = () -> autoStop(context);
        mainHandler.postDelayed(autoStopRunnable, MAX_WAKELOCK_MS);
    }

    private void cancelAutoStopLocked() {
        if (autoStopRunnable != null) {
            mainHandler.removeCallbacks(autoStopRunnable);
            autoStopRunnable = null;
        }
    }

    /**
     * Runs on the main thread and takes the lock itself, because the handler callback does not
     * hold it.
     */
    private void autoStop(Context context) {
        synchronized (alarmLock) {
            stopAlarmLocked(context);
            setActivityWakeFlags(false);
        }
    }

    /**
     * Cancels the auto-stop first, so a pending callback cannot later stop an alarm started after
     * this one. Each step accepts a null context or an already-released resource, so repeated
     * calls only reset the state again.
     */
    private void stopAlarmLocked(Context context) {
        cancelAutoStopLocked();
        active = false;
        activeAlertId = null;
        stopAudioLocked(context);
        stopVibrationLocked(context);
        releaseWakeLockLocked();
        cancelAlarmNotificationLocked(context);
    }

    /**
     * On Android 13 and later without the notification permission, the post is skipped with no
     * error. Audio and vibration still run, and the status reports notificationsEnabled as false.
     */
    private void postAlarmNotificationLocked(
            Context context, String title, String body, String alertId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Opening the notification, or its full-screen intent, brings the existing main activity
        // to the top with this action and the alert id instead of stacking a new copy.
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.setAction(ACTION_MATERNITY_ALARM);
        launchIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra("alertId", alertId);
        // FLAG_UPDATE_CURRENT puts the latest alertId extra into the matching pending intent.
        // FLAG_IMMUTABLE meets the rule that PendingIntents must declare mutability from Android
        // 12 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                ALARM_NOTIFICATION_ID,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Before Oreo, the channel id is ignored and the priority set below controls how prominent
        // the notification is.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentTitle(title);
        builder.setContentText(body);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle().bigText(body);
        builder.setStyle(style);
        builder.setCategory(NotificationCompat.CATEGORY_ALARM);
        // Maximum priority, public visibility on the lock screen.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Ongoing, not auto-cancelled, alert only once.
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(true);
        builder.setContentIntent(pendingIntent);
        // High-priority flag for the full-screen intent.
        builder.setFullScreenIntent(pendingIntent, true);
        Notification notification = builder.build();

        try {
            NotificationManagerCompat.from(context).notify(ALARM_NOTIFICATION_ID, notification);
        } catch (RuntimeException ignored) {
            // Best-effort post only.
        }
    }

    /**
     * Cancels by the same id with a null tag, which matches the untagged notify call.
     */
    private void cancelAlarmNotificationLocked(Context context) {
        if (context == null) {
            return;
        }
        try {
            NotificationManagerCompat.from(context).cancel(null, ALARM_NOTIFICATION_ID);
        } catch (RuntimeException ignored) {
            // Best-effort cleanup only.
        }
    }

    /**
     * Lets the activity appear over the lock screen and turn the screen on while an alarm is
     * active. The change is posted to the UI thread, so it may run after the caller has released
     * alarmLock. Android 8.1 and later use the activity methods; older versions use the window
     * flags.
     */
    private void setActivityWakeFlags(boolean enabled) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    activity.setShowWhenLocked(enabled);
                    activity.setTurnScreenOn(enabled);
                } else if (enabled) {
                    activity.getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                }
            } catch (RuntimeException ignored) {
                // Best-effort only.
            }
        });
    }

    /**
     * Reads permission and channel state fresh on each call. On Android 13 and later,
     * notificationsEnabled also requires the runtime permission. canBypassDnd is true before Oreo
     * and follows the channel on Oreo and later; it is false when the channel is missing or there
     * is no context.
     */
    private JSObject buildStatusObjectLocked(Context context) {
        boolean notificationsEnabled = false;
        boolean canBypassDnd = false;
        if (context != null) {
            NotificationManagerCompat helper = NotificationManagerCompat.from(context);
            notificationsEnabled = helper.areNotificationsEnabled();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notificationsEnabled = notificationsEnabled
                        && ContextCompat.checkSelfPermission(
                        context, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager manager =
                        context.getSystemService(NotificationManager.class);
                if (manager != null) {
                    NotificationChannel channel = OreoChannelHelper.getAlarmChannel(manager);
                    if (channel != null) {
                        canBypassDnd = channel.canBypassDnd();
                    }
                }
            } else {
                canBypassDnd = true;
            }
        }
        JSObject result = new JSObject();
        result.put("active", active);
        result.put("alertId", activeAlertId != null ? activeAlertId : JSONObject.NULL);
        result.put("audioPlaying", audioPlaying);
        result.put("vibrating", vibrating);
        result.put("canBypassDnd", canBypassDnd);
        result.put("notificationsEnabled", notificationsEnabled);
        return result;
    }

    /**
     * Trims the value; null, empty or whitespace-only input gives the fallback. For example, "  hi
     * " becomes "hi", and "   " returns the fallback.
     */
    private static String nonEmptyOrDefault(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? fallback : trimmed;
    }

}
