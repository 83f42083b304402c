/*
 * Drives the TelsaBexAlarm plugin through Web calls under Robolectric and checks what it leaves on
 * the device: the media player, the vibrator pattern, the wake lock, the notification with its
 * intents, and the JSON status each method answers with. The setup makes the default alarm sound
 * playable, so audio can start, and records every player created, so a test can inspect the newest
 * one. Notification permission is granted only where a test calls grantNotifications, and that
 * decides whether anything is posted.
 */
package cn.sh.wave.telsabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibratorManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
  /**
   * Every field is set, so defaults appear only in the test that sends blanks.
   */
  private static final String START = "{\"title\": \"临产\", \"body\": \"请查看\", \"alertId\": \"a-1\", \"soundMode\": \"siren\"}";

  private MainActivity activity;
  private NotificationManager notifications;
  /**
   * Filled by the create listener in creation order; the last entry is the player of the latest
   * start.
   */
  private final List<MediaPlayer> players = new ArrayList<>();

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    notifications = activity.getSystemService(NotificationManager.class);
    // The device's default alarm sound is playable media.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
        new ShadowMediaPlayer.MediaInfo(60_000, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
  }

  private void grantNotifications() {
    // Without this grant, notificationsEnabled is false and no notification is posted.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  private ShadowVibrator vibrator() {
    return shadowOf(activity.getSystemService(VibratorManager.class).getDefaultVibrator());
  }

  @Test
  public void startAlarmRingsVibratesHoldsTheLockAndPostsTheNotification() {
    grantNotifications();
    JSObject status = Web.resolved(activity, "TelsaBexAlarm", "startAlarm", START);
    // The status is compared as one string, so the key order of the plugin's JSON is part of the
    // test.
    assertEquals("{\"active\":true,\"alertId\":\"a-1\",\"audioPlaying\":true,\"vibrating\":true,"
        + "\"canBypassDnd\":true,\"notificationsEnabled\":true}", status.toString());
    MediaPlayer player = players.get(players.size() - 1);
    assertTrue(player.isPlaying() && player.isLooping());
    assertTrue(vibrator().isVibrating());
    // Timings in milliseconds alternate off and on, starting with a 0 ms wait; repeat index 0
    // replays the whole pattern until it is cancelled.
    assertArrayEquals(new long[] {0, 600, 250, 600, 250, 800}, vibrator().getPattern());
    assertEquals(0, vibrator().getRepeat());
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

    // 4208 is the id the plugin posts under; the second-start test shows a later start reusing it.
    Notification notification = shadowOf(notifications).getNotification(4208);
    assertEquals("telsabex-maternity-alarm", notification.getChannelId());
    assertEquals("临产", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("请查看", notification.extras.getString(Notification.EXTRA_TEXT));
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // The content and full-screen intents are the same, so a tap and a full-screen launch both
    // open MainActivity with the alarm action and the alertId.
    assertEquals(notification.contentIntent, notification.fullScreenIntent);
    Intent opens = shadowOf(notification.fullScreenIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    assertEquals("cn.sh.wave.telsabex.action.MATERNITY_ALARM", opens.getAction());
    assertEquals("a-1", opens.getStringExtra("alertId"));
  }

  @Test
  public void stopAlarmStopsEverything() {
    grantNotifications();
    Web.resolved(activity, "TelsaBexAlarm", "startAlarm", START);
    MediaPlayer player = players.get(players.size() - 1);
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    JSObject status = Web.resolved(activity, "TelsaBexAlarm", "stopAlarm", "{}");
    assertEquals(false, status.opt("active"));
    assertEquals(JSONObject.NULL, status.opt("alertId"));
    assertEquals(false, status.opt("audioPlaying"));
    assertEquals(false, status.opt("vibrating"));
    // END is the state after release, so stopping frees the player rather than pausing it.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    assertFalse(vibrator().isVibrating());
    assertFalse(lock.isHeld());
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test
  public void getAlarmStatusFollowsTheNotificationPermission() {
    JSObject status = Web.resolved(activity, "TelsaBexAlarm", "getAlarmStatus", "{}");
    assertEquals("{\"active\":false,\"alertId\":null,\"audioPlaying\":false,\"vibrating\":false,"
        + "\"canBypassDnd\":true,\"notificationsEnabled\":false}", status.toString());
    grantNotifications();
    assertEquals(true, Web.resolved(activity, "TelsaBexAlarm", "getAlarmStatus", "{}").opt("notificationsEnabled"));
  }

  @Test
  public void openAlarmSettingsOpensTheChannelsSettings() {
    assertEquals(true, Web.resolved(activity, "TelsaBexAlarm", "openAlarmSettings", "{}").opt("opened"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, started.getAction());
    // The extras name the package and the alarm channel, so the settings screen opens on that one
    // channel.
    assertEquals("cn.sh.wave.telsabex", started.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    assertEquals("telsabex-maternity-alarm", started.getStringExtra(Settings.EXTRA_CHANNEL_ID));
  }

  @Test
  public void aSecondStartReplacesTheFirstAndBlanksFallBackToDefaults() {
    grantNotifications();
    Web.resolved(activity, "TelsaBexAlarm", "startAlarm", START);
    MediaPlayer first = players.get(players.size() - 1);
    // Whitespace-only and empty strings count as blank, so the title, body and alertId all take
    // the defaults checked below.
    JSObject status = Web.resolved(activity, "TelsaBexAlarm", "startAlarm", "{\"title\": \" \", \"body\": \"\", \"alertId\": \"  \"}");
    assertEquals("maternity-alarm", status.opt("alertId"));
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    // Still one notification: the second start posts under the same id and replaces the first.
    assertEquals(1, shadowOf(notifications).size());
    Notification notification = shadowOf(notifications).getNotification(4208);
    assertEquals("TelsaBex 分娩紧急提醒", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("检测到猫咪疑似进入分娩或出现产程异常，请立即查看现场。", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("maternity-alarm", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("alertId"));
  }

  @Test
  public void anAlarmNobodyStopsEndsAfterFiveMinutes() {
    grantNotifications();
    Web.resolved(activity, "TelsaBexAlarm", "startAlarm", START);
    // Main-looper time is advanced by hand. At 4 min 59 s the alarm is still on, and the next
    // second reaches the 5-minute timeout that stops it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).minusSeconds(1));
    assertEquals(true, Web.resolved(activity, "TelsaBexAlarm", "getAlarmStatus", "{}").opt("active"));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(false, Web.resolved(activity, "TelsaBexAlarm", "getAlarmStatus", "{}").opt("active"));
    // A timeout cleans up like stopAlarm: no notification is left and no wake lock is held.
    assertEquals(0, shadowOf(notifications).size());
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void withoutThePermissionTheAlarmRunsButPostsNothing() {
    // No grant here, so sound and status still work while posting is skipped.
    JSObject status = Web.resolved(activity, "TelsaBexAlarm", "startAlarm", START);
    assertEquals(true, status.opt("active"));
    assertEquals(true, status.opt("audioPlaying"));
    assertEquals(false, status.opt("notificationsEnabled"));
    assertEquals(0, shadowOf(notifications).size());
  }
}
