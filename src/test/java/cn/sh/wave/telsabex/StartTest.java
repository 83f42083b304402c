/*
 * Checks that one app start leaves the alarm channel set up and all six plugins answering, then
 * covers reverse geocoding and setGuard. DeviceGeocoder takes over the geocoder's listener form
 * and answers at once from its static fields, which start() resets before each test.
 */
package cn.sh.wave.telsabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.location.Address;
import android.location.Geocoder;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartTest.DeviceGeocoder.class)
public class StartTest {
  /** The device's geocoder: answers every reverse geocode with the matches or the error set here. */
  @Implements(Geocoder.class)
  public static class DeviceGeocoder {
    /**
     * Static, because Robolectric creates the shadow instances itself; the tests set these fields
     * instead.
     */
    static List<Address> matches;
    static String error;

    @Implementation
    protected void getFromLocation(double latitude, double longitude, int maxResults, Geocoder.GeocodeListener listener) {
      // An error wins over matches; null matches reach the listener as null.
      if (error != null) listener.onError(error);
      else listener.onGeocode(matches);
    }
  }

  private MainActivity activity;

  @Before
  public void start() {
    // Reset before the activity is built, so a value set by one test cannot reach the next.
    DeviceGeocoder.matches = null;
    DeviceGeocoder.error = null;
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void startRegistersAndLoadsTheSixPlugins() {
    NotificationChannel channel = activity.getSystemService(NotificationManager.class)
        .getNotificationChannel("telsabex-maternity-alarm");
    assertEquals("TelsaBex 分娩紧急强提醒", channel.getName().toString());
    assertEquals(TelsaBexAlarmPlugin.CHANNEL_DESCRIPTION, channel.getDescription());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    assertTrue(channel.canBypassDnd());
    assertEquals(Notification.VISIBILITY_PUBLIC, channel.getLockscreenVisibility());
    assertArrayEquals(new long[] {0, 600, 250, 600, 250, 800}, channel.getVibrationPattern());

    // Each call below shows its plugin is registered and answering; a rejection counts as an
    // answer.
    assertEquals(false, Web.resolved(activity, "TelsaBexAlarm", "getAlarmStatus", "{}").opt("active"));
    Web.resolved(activity, "TelsaBexMedia", "discard", "{}");
    // getInstalledVersion reads the install source, so one with no installer is set first.
    shadowOf(activity.getPackageManager()).setInstallSourceInfo("cn.sh.wave.telsabex", null, null);
    assertEquals("cn.sh.wave.telsabex",
        Web.resolved(activity, "TelsaBexUpdate", "getInstalledVersion", "{}").opt("packageName"));
    assertEquals("微信授权参数无效", Web.rejected(activity, "TelsaBexWechat", "authorize", "{}"));
    // 91 is just outside the latitude range.
    assertEquals("经纬度无效。", Web.rejected(activity, "TelsaBexLocation", "reverseGeocode", "{\"latitude\": 91, \"longitude\": 0}"));
    Web.resolved(activity, "TelsaBexCapture", "setGuard", "{\"enabled\": false}");
    // A method the plugin lacks gives the bridge's UNIMPLEMENTED code.
    assertEquals("UNIMPLEMENTED", Web.call(activity, "TelsaBexCapture", "missing", "{}").code);
  }

  @Test
  public void reverseGeocodeGivesTheMatchesAsText() {
    // Two matches, the first with two lines, become two text lines, with the first match's lines
    // joined by a space.
    DeviceGeocoder.matches = Arrays.asList(address("上海市浦东新区", "世纪大道 100 号"), address("上海市黄浦区"));
    String text = Web.resolved(activity, "TelsaBexLocation", "reverseGeocode",
        "{\"latitude\": 31.23, \"longitude\": 121.47}").optString("address");
    assertEquals("上海市浦东新区 世纪大道 100 号\n上海市黄浦区", text);
  }

  @Test
  public void reverseGeocodeRejectsOnTheGeocodersError() {
    DeviceGeocoder.error = "service not available";
    assertEquals("无法获取该位置的地址。", Web.rejected(activity, "TelsaBexLocation", "reverseGeocode",
        "{\"latitude\": 31.23, \"longitude\": 121.47}"));
    // The missing longitude reads as NaN and fails the range check.
    assertEquals("经纬度无效。", Web.rejected(activity, "TelsaBexLocation", "reverseGeocode", "{\"latitude\": 31.23}"));
  }

  @Test
  public void setGuardSetsAndClearsFlagSecure() {
    Web.resolved(activity, "TelsaBexCapture", "setGuard", "{\"enabled\": true}");
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    assertEquals(false, Web.resolved(activity, "TelsaBexCapture", "setGuard", "{\"enabled\": false}").opt("enabled"));
    assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
  }

  private static Address address(String... lines) {
    Address address = new Address(Locale.CHINA);
    // Line indices run from 0 with no gaps, so getMaxAddressLineIndex is lines.length - 1.
    for (int i = 0; i < lines.length; i++) address.setAddressLine(i, lines[i]);
    return address;
  }
}
