/*
 * Tests TelsaBexUpdate against a local HTTP server that serves a 200,000-byte APK. A good download
 * matches the requested SHA-256, size and version code, carries the installed app's signature and
 * is newer than version 1. It is then staged in cache/app-updates and either opened in the
 * installer through a FileProvider content URI or left waiting for install permission. The refusal
 * codes are checked, and so is the busy answer while a download runs.
 */
package cn.sh.wave.telsabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  private static final String PACKAGE = "cn.sh.wave.telsabex";
  private static final String INSTALLER = "com.android.packageinstaller";
  /**
   * All zero bytes; only the length and the hash matter.
   */
  private static final byte[] APK = new byte[200_000];
  /**
   * The installed app and, unless a test swaps the signer, the staged APK share this signature.
   */
  private static final Signature OURS = new Signature(new byte[] {1, 2, 3});

  private MainActivity activity;
  private ShadowPackageManager packages;
  private HttpServer server;
  /**
   * Count 0 by default, so the server answers at once; a test raises it to hold a download open.
   */
  private CountDownLatch served = new CountDownLatch(0);
  private String url;
  private File staged;

  @Before
  public void start() throws Exception {
    // FileProvider caches its path setup by authority in a static map; clearing it gives each
    // test's new activity paths under its own cache directory.
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    activity.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    packages = shadowOf(activity.getPackageManager());
    // Without the right to request installs, a download stops at permission-required unless a test
    // grants it.
    packages.setCanRequestPackageInstalls(false);
    // With no installing package the app may sideload; setting com.android.vending as the
    // installer turns that off.
    packages.setInstallSourceInfo(PACKAGE, null, null);
    packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = signedBy(OURS);
    staged = new File(activity.getCacheDir(), "app-updates/TelsaBex-update.apk");
    archive(OURS);

    // A system installer app with INSTALL_PACKAGES and an exported activity that takes
    // ACTION_INSTALL_PACKAGE on content URIs, so the install intent has a screen to resolve to.
    PackageInfo installer = new PackageInfo();
    installer.packageName = INSTALLER;
    installer.applicationInfo = new ApplicationInfo();
    installer.applicationInfo.packageName = INSTALLER;
    installer.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    installer.requestedPermissions = new String[] {Manifest.permission.INSTALL_PACKAGES};
    installer.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
    packages.installPackage(installer);
    ComponentName screen = new ComponentName(INSTALLER, INSTALLER + ".InstallStart");
    packages.addActivityIfNotPresent(screen).exported = true;
    IntentFilter filter = new IntentFilter(Intent.ACTION_INSTALL_PACKAGE);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("content");
    packages.addIntentFilterForActivity(screen, filter);

    // Port 0 lets the system pick a free loopback port, which url reads back after start.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/app.apk", exchange -> {
      try {
        served.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      // The length header gives the client its total, which the last progress event reports as
      // 200000.
      exchange.sendResponseHeaders(200, APK.length);
      try (OutputStream body = exchange.getResponseBody()) {
        body.write(APK);
      }
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private static SigningInfo signedBy(Signature signature) {
    SigningInfo info = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {signature});
    return info;
  }

  /** What the device would parse out of the staged APK: this package, version 2, signed by signer. */
  private void archive(Signature signer) {
    PackageInfo update = new PackageInfo();
    update.packageName = PACKAGE;
    update.setLongVersionCode(2);
    update.applicationInfo = new ApplicationInfo();
    update.applicationInfo.minSdkVersion = 23;
    update.signingInfo = signedBy(signer);
    // Keyed by the staged path, so only a file at exactly that location parses as this package.
    packages.setPackageArchiveInfo(staged.getAbsolutePath(), update);
  }

  private String request(String url, byte[] hashed, long size, long versionCode) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Lowercase hex, two digits per byte, as UpdateManifest expects; hashed can differ from what
    // the server sends, which forces a mismatch.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(hashed)) hex.append(String.format("%02x", b));
    return "{\"url\": \"" + url + "\", \"sha256\": \"" + hex + "\", \"sizeBytes\": " + size + ", \"versionCode\": " + versionCode + "}";
  }

  private Web.Answer download() throws Exception {
    return Web.call(activity, "TelsaBexUpdate", "downloadAndInstall", request(url, APK, APK.length, 2));
  }

  private void assertInstallerOpened(JSObject result) {
    assertEquals("installer-opened", result.optString("status"));
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.getAction());
    assertEquals(new ComponentName(INSTALLER, INSTALLER + ".InstallStart"), started.getComponent());
    assertEquals("content://cn.sh.wave.telsabex.fileprovider/app_updates/TelsaBex-update.apk", started.getData().toString());
    // Without the read grant the installer could not open the content URI.
    assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void getInstalledVersionTellsWhetherTheAppMaySideload() {
    JSObject version = Web.resolved(activity, "TelsaBexUpdate", "getInstalledVersion", "{}");
    assertEquals("{\"packageName\":\"cn.sh.wave.telsabex\",\"versionCode\":1,\"versionName\":\"1.0.0\","
        + "\"sdkInt\":35,\"canSideload\":true}", version.toString());
    packages.setInstallSourceInfo(PACKAGE, null, "com.android.vending");
    assertEquals(false, Web.resolved(activity, "TelsaBexUpdate", "getInstalledVersion", "{}").opt("canSideload"));
  }

  @Test
  public void downloadAndInstallReportsProgressStagesAndOpensTheInstaller() throws Exception {
    packages.setCanRequestPackageInstalls(true);
    List<JSObject> events = new CopyOnWriteArrayList<>();
    // The call's response callback receives every updateProgress event; the list is copy-on-write
    // because events can arrive on a thread other than the test's.
    activity.getBridge().addListener("TelsaBexUpdate", "updateProgress", new PluginCall(null, (r, m, c) -> events.add(r)));
    assertInstallerOpened(download().result);
    Web.until(() -> events.size() >= 2);
    assertEquals("{\"downloadedBytes\":200000,\"totalBytes\":200000}", events.get(events.size() - 1).toString());
    // A good run leaves the APK staged with a prepared.json beside it.
    assertTrue(staged.isFile() && new File(staged.getParentFile(), "prepared.json").isFile());
  }

  @Test
  public void withoutInstallPermissionSettingsOpenThenContinueInstalls() throws Exception {
    assertEquals("permission-required", download().result.optString("status"));
    // openInstallSettings answers an empty object and opens the unknown-sources screen for this
    // package.
    assertEquals("{}", Web.resolved(activity, "TelsaBexUpdate", "openInstallSettings", "{}").toString());
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals(Uri.parse("package:cn.sh.wave.telsabex"), settings.getData());
    packages.setCanRequestPackageInstalls(true);
    // Once installs are allowed, continueInstall opens the installer on what the first call
    // staged.
    assertInstallerOpened(Web.resolved(activity, "TelsaBexUpdate", "continueInstall", "{}"));
  }

  @Test
  public void refusalsBeforeAnyDownload() throws Exception {
    // Each refusal here comes before anything is staged: nothing for continueInstall, a URL other
    // than the test server's, version 1 that is not above the installed 1, and an app installed by
    // com.android.vending.
    assertEquals("MISSING_UPDATE", Web.call(activity, "TelsaBexUpdate", "continueInstall", "{}").code);
    assertEquals("INVALID_URL", Web.call(activity, "TelsaBexUpdate", "downloadAndInstall",
        request("http://update.invalid/app.apk", APK, APK.length, 2)).code);
    assertEquals("NO_NEW_VERSION", Web.call(activity, "TelsaBexUpdate", "downloadAndInstall",
        request(url, APK, APK.length, 1)).code);
    packages.setInstallSourceInfo(PACKAGE, null, "com.android.vending");
    assertEquals("PLAY_MANAGED", download().code);
  }

  @Test
  public void refusalsOfTheDownloadedUpdateStageNothing() throws Exception {
    // The hash of a single byte cannot match the served APK, and a size one short of 200000 fails
    // too; neither leaves a file staged.
    assertEquals("INTEGRITY_ERROR", Web.call(activity, "TelsaBexUpdate", "downloadAndInstall",
        request(url, new byte[] {9}, APK.length, 2)).code);
    assertEquals("INTEGRITY_ERROR", Web.call(activity, "TelsaBexUpdate", "downloadAndInstall",
        request(url, APK, APK.length - 1, 2)).code);
    assertFalse(staged.exists());
    // Re-registers the staged path as signed by another key, so the hash and size pass but the
    // signature does not.
    archive(new Signature(new byte[] {7}));
    assertEquals("SIGNATURE_MISMATCH", download().code);
    assertFalse(staged.exists());
  }

  @Test
  public void aSecondCallWhileOneRunsIsBusy() throws Exception {
    // Holds back the server's answer so the first download is still running when the second call
    // arrives.
    served = new CountDownLatch(1);
    List<Web.Answer> first = Web.send(activity, "TelsaBexUpdate", "downloadAndInstall", request(url, APK, APK.length, 2));
    // Busy applies to other methods as well, not only to a second download.
    assertEquals("UPDATE_BUSY", Web.call(activity, "TelsaBexUpdate", "openInstallSettings", "{}").code);
    served.countDown();
    // Once released, the first call finishes; installs are not allowed, so it ends at
    // permission-required.
    assertEquals("permission-required", Web.await(first, 1).result.optString("status"));
  }
}
