/*
 * Downloads an APK update for the running app, checks it against a caller-supplied manifest of
 * SHA-256, byte size and version code, stages it in the cache directory and hands it to a system
 * package installer. Plugin methods queue work through runExclusive, which admits one operation at
 * a time via the busy flag and runs it on a single worker thread. The worker step then posts a
 * result task to the main thread, where activities are started. The busy flag is released only by
 * reject or after a main-thread result resolves. The staged APK and its JSON receipt share one
 * cache folder, and loadPrepared re-verifies that pair before any later installer or settings step
 * uses it.
 */
package cn.sh.wave.telsabex;

import app.telsabex.callbacks.ActionTask;
import app.telsabex.callbacks.PluginTask;
import app.telsabex.callbacks.ResultTask;
import app.telsabex.callbacks.UpdateActionTask;
import app.telsabex.callbacks.UpdateException;
import app.telsabex.callbacks.UpdateManifest;
import app.telsabex.callbacks.UpdateResultTask;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "TelsaBexUpdate")
public class TelsaBexUpdatePlugin extends Plugin {
    /**
     * MIME type for the ACTION_VIEW fallback intent, used when no system installer answers
     * ACTION_INSTALL_PACKAGE.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * One budget covering redirects and the body, measured from a single elapsedRealtime start, so
     * a slow trickle cannot stretch a download past two minutes even while each read stays inside
     * the socket timeout.
     */
    private static final long DOWNLOAD_DEADLINE_MS = 120000L;
    /**
     * 100 × 1024 × 1024 bytes, the largest sizeBytes readManifest accepts.
     */
    private static final long MAX_APK_BYTES = 104857600L;
    private static final int MAX_REDIRECTS = 5;
    /**
     * 2^53 − 1, the largest integer a double holds exactly; positiveInteger converts through
     * doubleValue, so larger codes could round.
     */
    private static final long MAX_VERSION_CODE = 9007199254740991L;
    /**
     * Applied to connecting and to each read, for every redirect hop separately.
     */
    private static final int NETWORK_TIMEOUT_MS = 12000;
    private static final String PLAY_STORE = "com.android.vending";
    /**
     * The three names below live together in cacheRoot; the partial file becomes STAGED_APK only
     * after size and hash match, and the receipt is written last.
     */
    private static final String STAGED_APK = "TelsaBex-update.apk";
    private static final String PARTIAL_APK = "download.part";
    private static final String STAGED_MANIFEST = "prepared.json";

    /**
     * A single thread keeps staging work serial; shutdownNow in handleOnDestroy interrupts it, and
     * the download loops check for that interrupt.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set by runExclusive's compareAndSet and cleared in reject and performOnMain.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Volatile because handleOnDestroy writes it while the worker loops and posted progress
     * callbacks read it on other threads.
     */
    private volatile boolean destroyed;

    /**
     * Refuses to return a window that is finishing or destroyed, or any window after plugin
     * teardown, so startActivity is not attempted on one that is going away.
     */
    private Activity activeActivity() throws UpdateException {
        Activity target = getActivity();
        if (destroyed || target == null || target.isFinishing() || target.isDestroyed()) {
            throw new UpdateException("WINDOW_UNAVAILABLE", "应用窗口已关闭，请重新打开后继续。");
        }
        return target;
    }

    // Entry points used by the task classes in the callbacks package.
    public static JSObject openSettingsFor(TelsaBexUpdatePlugin plugin, PackageInfo info) throws UpdateException {
        return plugin.openSettingsScreen(info);
    }

    /**
     * Creates app-updates under the cache dir on demand; if the folder still is not a directory
     * after mkdirs, an IOException reaches stage or loadPrepared.
     */
    private File cacheRoot() throws IOException {
        File root = new File(getContext().getCacheDir(), "app-updates");
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Update cache unavailable");
        }
        return root;
    }

    /**
     * Removes both halves of the staged pair; loadPrepared treats either one missing as no update,
     * so a half-finished deletion still leads to a fresh download.
     */
    private static void clearPrepared(File apk, AtomicFile receipt) {
        receipt.delete();
        apk.delete();
    }

    /**
     * From API 28 reads the APK-contents signers from signingInfo, before that the legacy
     * signatures array; a null source yields an empty set, which verifyArchive rejects.
     */
    private static Set<Signature> currentSigners(PackageInfo info) {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
            : info.signatures;
        return signatures == null ? new HashSet<>() : new HashSet<>(Arrays.asList(signatures));
    }

    public static JSObject installDownloaded(TelsaBexUpdatePlugin plugin, File apk) throws UpdateException {
        return plugin.launchDownloaded(apk);
    }

    /**
     * Returns the installed package with signing data, or refuses when Google Play is the
     * installer; lookup failures and runtime errors become VERSION_UNAVAILABLE.
     */
    private PackageInfo directInstall() throws UpdateException {
        PackageManager manager = getContext().getPackageManager();
        String packageName = getContext().getPackageName();
        try {
            if (isPlayManaged(manager, packageName)) {
                throw new UpdateException("PLAY_MANAGED", "此安装由 Google Play 管理，请在商店更新。");
            }
            return manager.getPackageInfo(packageName, signingFlags());
        } catch (PackageManager.NameNotFoundException | RuntimeException error) {
            throw new UpdateException("VERSION_UNAVAILABLE", "无法确认应用的安装来源或版本。");
        }
    }

    private void download(URI uri, File output, UpdateManifest manifest) throws UpdateException {
        HttpURLConnection connection = null;
        try {
            long started = SystemClock.elapsedRealtime();
            // The same start time bounds redirect hops and body streaming against
            // DOWNLOAD_DEADLINE_MS.
            connection = openFollowingSafeRedirects(uri, started);
            String encoding = connection.getHeaderField("Content-Encoding");
            // Any non-identity encoding is refused so that the bytes counted and hashed are
            // exactly the file bytes the manifest describes.
            if (encoding != null && !"identity".equalsIgnoreCase(encoding)) {
                throw invalidBytes();
            }
            // A missing Content-Length is allowed and checked after streaming; a non-numeric value
            // throws NumberFormatException, which the catch below turns into an integrity error.
            String declaredLength = connection.getHeaderField("Content-Length");
            if (declaredLength != null && manifest.sizeBytes != Long.parseLong(declaredLength)) {
                throw invalidBytes();
            }

            MessageDigest digest = sha256();
            long total = 0;
            long lastProgress = started;
            byte[] buffer = new byte[64 * 1024];
            // Emits a zero-progress event before the first read.
            progress(total, manifest.sizeBytes);
            try (InputStream input = connection.getInputStream();
                 FileOutputStream fileOutput = new FileOutputStream(output)) {
                for (int read; (read = input.read(buffer)) != -1;) {
                    long now = SystemClock.elapsedRealtime();
                    // Checked once per chunk: teardown, the interrupt from shutdownNow, or the
                    // two-minute deadline all raise IOException, which ends as NETWORK_ERROR.
                    if (destroyed || Thread.currentThread().isInterrupted() || now - started > DOWNLOAD_DEADLINE_MS) {
                        throw new IOException("Download stopped");
                    }
                    total += read;
                    // Tested before writing, so the partial file never grows past sizeBytes; a
                    // body one byte longer fails on the chunk that carries it.
                    if (total > manifest.sizeBytes) {
                        throw invalidBytes();
                    }
                    digest.update(buffer, 0, read);
                    fileOutput.write(buffer, 0, read);
                    // Throttled to one event per 250 ms and skipped once complete, because the
                    // event after the loop reports the final count.
                    if (now - lastProgress >= 250 && total < manifest.sizeBytes) {
                        lastProgress = now;
                        progress(total, manifest.sizeBytes);
                    }
                }
                // Both the exact length and the lowercase hex digest must match before the file is
                // synced and later renamed.
                if (total != manifest.sizeBytes || !matchesHash(digest.digest(), manifest.sha256)) {
                    throw invalidBytes();
                }
                // Flushes contents to storage before stage renames the file and writes the receipt
                // that marks it ready.
                fileOutput.getFD().sync();
            }
            progress(total, manifest.sizeBytes);
        } catch (NumberFormatException malformedHeader) {
            throw invalidBytes();
        } catch (IOException network) {
            throw new UpdateException("NETWORK_ERROR", "更新下载中断，请检查网络和可用空间后重试。");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private URI downloadUri(String value) throws UpdateException {
        try {
            if (value != null && value.length() <= 2048) {
                URI uri = URI.create(value);
                String host = uri.getHost();
                String scheme = uri.getScheme();
                boolean debug = (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                boolean loopback = "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host);
                boolean https = "https".equalsIgnoreCase(scheme);
                if (host != null && uri.getRawUserInfo() == null && uri.getRawFragment() == null
                    && uri.getPort() <= 65535 && (https || (debug && loopback && "http".equalsIgnoreCase(scheme)))) {
                    return uri;
                }
            }
        } catch (IllegalArgumentException ignored) {
        }
        throw new UpdateException("INVALID_URL", "更新下载地址无效或未使用 HTTPS。");
    }

    public static JSObject installStaged(TelsaBexUpdatePlugin plugin, File apk) throws UpdateException {
        return plugin.launchStaged(apk);
    }

    public static void continueStaged(TelsaBexUpdatePlugin plugin, PluginCall call) throws UpdateException, IOException {
        plugin.prepareContinue(call);
    }

    public static void downloadStaged(TelsaBexUpdatePlugin plugin, PluginCall call) throws UpdateException, IOException, JSONException {
        plugin.prepareDownload(call);
    }

    public static void checkInstallSettings(TelsaBexUpdatePlugin plugin, PluginCall call) throws UpdateException, IOException {
        plugin.prepareInstallSettings(call);
    }

    /**
     * Returns rather than throws so callers can write throw invalidBytes() and the compiler sees
     * the exit.
     */
    private static UpdateException invalidBytes() {
        return new UpdateException("INTEGRITY_ERROR", "更新文件的大小或校验值不一致，已停止安装。");
    }

    /**
     * From API 30 the installer comes from getInstallSourceInfo, earlier from
     * getInstallerPackageName; NameNotFoundException is left to the caller.
     */
    private static boolean isPlayManaged(PackageManager manager, String packageName) throws PackageManager.NameNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return PLAY_STORE.equals(manager.getInstallSourceInfo(packageName).getInstallingPackageName());
        }
        return PLAY_STORE.equals(manager.getInstallerPackageName(packageName));
    }

    public static void runAction(TelsaBexUpdatePlugin plugin, ActionTask action, PluginCall call) {
        plugin.performAction(action, call);
    }

    public static void runResult(TelsaBexUpdatePlugin plugin, ResultTask task, PluginCall call) {
        plugin.performOnMain(task, call);
    }

    private JSObject launchStaged(File apk) throws UpdateException {
        return launchInstaller(apk);
    }

    /**
     * Re-verifies the staged APK against the version installed now, then posts the result task to
     * the main thread.
     */
    private void prepareContinue(PluginCall call) throws UpdateException, IOException {
        File apk = loadPrepared(directInstall());
        runOnMain(call, new UpdateResultTask(this, apk, 0));
    }

    private JSObject launchDownloaded(File apk) throws UpdateException {
        return launchInstaller(apk);
    }

    /**
     * Play-managed installs are refused before parsing, and the manifest, URL and version are all
     * validated before stage touches the cache or the network.
     */
    private void prepareDownload(PluginCall call) throws UpdateException, IOException, JSONException {
        PackageInfo current = directInstall();
        UpdateManifest manifest = readManifest(call.getData());
        URI uri = downloadUri(call.getString("url"));
        requireNewer(manifest, current);
        File apk = stage(uri, manifest, current);
        runOnMain(call, new UpdateResultTask(this, apk, 1));
    }

    /**
     * Per-app unknown-source permission exists only from API 26; the package URI opens that app's
     * own entry in Settings.
     */
    private JSObject openSettingsScreen(PackageInfo current) throws UpdateException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new UpdateException("SETTINGS_UNAVAILABLE", "此 Android 版本没有单独的应用安装权限设置。");
        }
        Activity target = activeActivity();
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.fromParts("package", current.packageName, null));
        try {
            target.startActivity(intent);
        } catch (RuntimeException error) {
            throw new UpdateException("SETTINGS_UNAVAILABLE", "无法打开系统安装权限设置。");
        }
        return new JSObject();
    }

    /**
     * loadPrepared's return value is unused; it runs for its checks, which delete the staged files
     * and reject when no verified update is waiting.
     */
    private void prepareInstallSettings(PluginCall call) throws UpdateException, IOException {
        PackageInfo current = directInstall();
        loadPrepared(current);
        runOnMain(call, new UpdateResultTask(this, current, 2));
    }

    /**
     * Runs on the worker; an UpdateException keeps its own code, anything else becomes
     * UPDATE_FAILED, and reject clears busy. On success busy stays set for the main-thread step.
     */
    private void performAction(ActionTask action, PluginCall call) {
        try {
            action.run();
        } catch (UpdateException error) {
            reject(call, error);
        } catch (IOException | JSONException | RuntimeException error) {
            reject(call, new UpdateException("UPDATE_FAILED", "无法准备更新文件，请重试。"));
        }
    }

    /**
     * On success busy is cleared here before resolving; failures go through reject, which clears
     * it too.
     */
    private void performOnMain(ResultTask task, PluginCall call) {
        try {
            JSObject result = task.run();
            busy.set(false);
            call.resolve(result);
        } catch (UpdateException error) {
            reject(call, error);
        } catch (RuntimeException error) {
            reject(call, new UpdateException("UPDATE_FAILED", "无法打开系统安装界面。"));
        }
    }

    private JSObject launchInstaller(File apk) throws UpdateException {
        Activity target = activeActivity();
        if (!apk.isFile()) {
            throw new UpdateException("MISSING_UPDATE", "更新文件已清理，请重新下载。");
        }
        PackageManager manager = target.getPackageManager();
        // Without install permission this resolves with permission-required instead of rejecting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !manager.canRequestPackageInstalls()) {
            return status("permission-required");
        }
        // getUriForFile throws IllegalArgumentException unless a provider with this authority
        // covers the cache folder; performOnMain maps that to UPDATE_FAILED.
        Uri uri = FileProvider.getUriForFile(target, target.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, uri);
        // ACTION_INSTALL_PACKAGE is tried first; the ACTION_VIEW plus APK-type intent is the
        // fallback.
        ActivityInfo installer = systemInstaller(manager, intent);
        if (installer == null) {
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, APK_TYPE);
            installer = systemInstaller(manager, intent);
        }
        if (installer == null) {
            throw new UpdateException("INSTALLER_UNAVAILABLE", "此设备没有可用的系统安装器。");
        }
        // An explicit component pins the chosen system installer, so only it receives the read
        // grant on the content URI.
        intent.setClassName(installer.packageName, installer.name);
        intent.setClipData(ClipData.newRawUri("TelsaBex update", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            target.startActivity(intent);
        } catch (RuntimeException error) {
            throw new UpdateException("INSTALLER_UNAVAILABLE", "无法打开系统安装器。");
        }
        return status("installer-opened");
    }

    /**
     * Checks in order: the APK exists, the receipt is at most 1024 bytes and parses through
     * readManifest, the version is still newer than the installed one, the bytes rehash correctly,
     * and the archive matches. Any failure deletes both files; I/O or JSON errors become
     * MISSING_UPDATE, while an UpdateException keeps its code. Example: installed 42 and receipt
     * versionCode 42 gives NO_NEW_VERSION and cleans up.
     */
    private File loadPrepared(PackageInfo current) throws UpdateException, IOException {
        File root = cacheRoot();
        File apk = new File(root, STAGED_APK);
        AtomicFile receipt = new AtomicFile(new File(root, STAGED_MANIFEST));
        try {
            if (!apk.isFile()) {
                throw new IOException("No staged APK");
            }
            byte[] stored = receipt.readFully();
            if (stored.length > 1024) {
                throw new IOException("Invalid receipt");
            }
            UpdateManifest manifest = readManifest(new JSONObject(new String(stored, StandardCharsets.UTF_8)));
            requireNewer(manifest, current);
            verifyBytes(apk, manifest);
            verifyArchive(apk, manifest, current);
            return apk;
        } catch (IOException | JSONException error) {
            clearPrepared(apk, receipt);
            throw new UpdateException("MISSING_UPDATE", "更新文件已清理，请重新下载。");
        } catch (UpdateException error) {
            clearPrepared(apk, receipt);
            throw error;
        }
    }

    /**
     * Character.forDigit yields lowercase, so byte 0xAB becomes "ab"; readManifest lowercases the
     * expected value, so uppercase input still matches. Unequal lengths make isEqual return false.
     */
    private static boolean matchesHash(byte[] actual, String expected) {
        StringBuilder hexadecimal = new StringBuilder(64);
        for (byte value : actual) {
            hexadecimal.append(Character.forDigit((value >>> 4) & 0xf, 16))
                .append(Character.forDigit(value & 0xf, 16));
        }
        byte[] observed = hexadecimal.toString().getBytes(StandardCharsets.US_ASCII);
        byte[] required = expected.getBytes(StandardCharsets.US_ASCII);
        return MessageDigest.isEqual(observed, required);
    }

    /**
     * Redirects are followed by hand so every hop goes through downloadUri again and cannot switch
     * to plain HTTP or another disallowed form. Hops at counts 0 to 4 are followed; a redirect
     * arriving at count 5 is refused, so at most six requests are made.
     */
    private HttpURLConnection openFollowingSafeRedirects(URI uri, long started) throws UpdateException, IOException {
        for (int redirects = 0; redirects <= MAX_REDIRECTS; redirects += 1) {
            if (destroyed || Thread.currentThread().isInterrupted() || SystemClock.elapsedRealtime() - started > DOWNLOAD_DEADLINE_MS) {
                throw new IOException("Download stopped");
            }
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(NETWORK_TIMEOUT_MS);
            connection.setReadTimeout(NETWORK_TIMEOUT_MS);
            connection.setUseCaches(false);
            // Pairs with the Content-Encoding check in download.
            connection.setRequestProperty("Accept-Encoding", "identity");
            int status = connection.getResponseCode();
            if (isRedirect(status)) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null || location.isEmpty() || redirects == MAX_REDIRECTS) {
                    throw new UpdateException("NETWORK_ERROR", "更新地址重定向异常，请稍后重试。");
                }
                try {
                    // A relative Location resolves against the current hop; resolve errors also
                    // map to INVALID_URL.
                    uri = downloadUri(uri.resolve(location.trim()).toString());
                } catch (IllegalArgumentException invalid) {
                    throw new UpdateException("INVALID_URL", "更新下载地址无效或未使用 HTTPS。");
                }
            } else if (status == HttpURLConnection.HTTP_OK) {
                return connection;
            } else {
                connection.disconnect();
                throw new UpdateException("NETWORK_ERROR", "无法下载更新，请检查网络后重试。");
            }
        }
        throw new UpdateException("NETWORK_ERROR", "更新地址重定向次数过多，请稍后重试。");
    }

    /**
     * Only JSON numbers pass; strings do not. Whole values in [1, maximum] are accepted: 12.0
     * gives 12, while 12.5, 0 and "12" are rejected.
     */
    private static long positiveInteger(Object value, long maximum) throws UpdateException {
        if (value instanceof Number number) {
            double raw = number.doubleValue();
            if (raw >= 1 && raw <= maximum && raw == Math.floor(raw)) {
                return (long) raw;
            }
        }
        throw new UpdateException("INVALID_MANIFEST", "更新文件大小或版本号无效。");
    }

    /**
     * Runs later on the bridge's handler, so destroyed is checked when the event runs, not when it
     * is queued.
     */
    private void progress(long completed, long total) {
        getBridge().execute(() -> {
            if (destroyed) {
                return;
            }
            JSObject event = new JSObject();
            event.put("downloadedBytes", completed);
            event.put("totalBytes", total);
            notifyListeners("updateProgress", event);
        });
    }

    /**
     * Serves both the JavaScript request and the stored receipt, so a receipt faces the same
     * checks as a fresh request. The hash must be exactly 64 hex chars and is lowercased for
     * matchesHash.
     */
    private static UpdateManifest readManifest(JSONObject request) throws UpdateException {
        Object sha = request.opt("sha256");
        if (!(sha instanceof String hash) || !hash.matches("[0-9a-fA-F]{64}")) {
            throw new UpdateException("INVALID_MANIFEST", "更新文件校验值无效。");
        }
        return new UpdateManifest(
            hash.toLowerCase(Locale.ROOT),
            positiveInteger(request.opt("sizeBytes"), MAX_APK_BYTES),
            positiveInteger(request.opt("versionCode"), MAX_VERSION_CODE)
        );
    }

    /**
     * Clears busy first, so the next call is admitted even if reject fails.
     */
    private void reject(PluginCall call, UpdateException error) {
        busy.set(false);
        call.reject(error.getMessage(), error.errorCode);
    }

    /**
     * Strictly greater: an equal version code is rejected as well as an older one.
     */
    private static void requireNewer(UpdateManifest manifest, PackageInfo current) throws UpdateException {
        if (manifest.versionCode <= versionCode(current)) {
            throw new UpdateException("NO_NEW_VERSION", "这个更新版本不比已安装版本新。");
        }
    }

    /**
     * compareAndSet lets only one operation hold busy; a second caller gets UPDATE_BUSY without
     * touching the flag. After shutdown, execute throws RejectedExecutionException and reject
     * releases the flag.
     */
    private void runExclusive(PluginCall call, ActionTask action) {
        if (destroyed || !busy.compareAndSet(false, true)) {
            call.reject("更新操作正在进行，请稍后重试。", "UPDATE_BUSY");
            return;
        }
        try {
            worker.execute(new PluginTask(this, action, call, 3));
        } catch (RejectedExecutionException rejected) {
            reject(call, new UpdateException("UPDATE_FAILED", "应用窗口已关闭，请重试。"));
        }
    }

    /**
     * Activity launches happen in result tasks, which the bridge runs on the main thread.
     */
    private void runOnMain(PluginCall call, ResultTask action) {
        getBridge().executeOnMainThread(new PluginTask(this, action, call, 2));
    }

    /**
     * Java platforms must support SHA-256, so its absence is raised as IllegalStateException
     * rather than a user-facing error.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Uses the same API 28 split as currentSigners, so the field it reads is filled.
     */
    private static int signingFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
    }

    /**
     * The old pair is cleared first, so a failed download never leaves the previous update staged.
     * The receipt is written only after rename and archive checks pass, so a present receipt marks
     * a verified APK; every failure removes all three files before rethrowing.
     */
    private File stage(URI uri, UpdateManifest manifest, PackageInfo current) throws UpdateException, IOException, JSONException {
        File root = cacheRoot();
        File partial = new File(root, PARTIAL_APK);
        File apk = new File(root, STAGED_APK);
        AtomicFile receipt = new AtomicFile(new File(root, STAGED_MANIFEST));
        clearPrepared(apk, receipt);
        try {
            download(uri, partial, manifest);
            if (!partial.renameTo(apk)) {
                throw new IOException("Could not promote update");
            }
            verifyArchive(apk, manifest, current);
            writeReceipt(receipt, manifest);
        } catch (Throwable error) {
            partial.delete();
            clearPrepared(apk, receipt);
            throw error;
        }
        partial.delete();
        return apk;
    }

    private static JSObject status(String value) {
        JSObject response = new JSObject();
        response.put("status", value);
        return response;
    }

    /**
     * Returns the first resolved activity that is exported, belongs to a system or updated-system
     * app, and whose package holds INSTALL_PACKAGES; null when none qualifies.
     */
    private static ActivityInfo systemInstaller(PackageManager manager, Intent intent) {
        for (ResolveInfo match : manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
            ActivityInfo activity = match.activityInfo;
            ApplicationInfo app = activity == null ? null : activity.applicationInfo;
            if (activity != null && activity.exported && app != null
                && (app.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
                && manager.checkPermission(Manifest.permission.INSTALL_PACKAGES, activity.packageName)
                       == PackageManager.PERMISSION_GRANTED) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Parses the archive and requires the installed package name and exactly the manifest's
     * version code. From API 24 minSdkVersion is compared with the device SDK, and the signer set
     * must equal the installed one exactly; an empty or null-containing set fails.
     */
    private void verifyArchive(File apk, UpdateManifest manifest, PackageInfo current) throws UpdateException {
        PackageManager manager = getContext().getPackageManager();
        PackageInfo candidate = manager.getPackageArchiveInfo(apk.getAbsolutePath(), signingFlags());
        if (candidate == null
            || !current.packageName.equals(candidate.packageName)
            || versionCode(candidate) != manifest.versionCode) {
            throw new UpdateException("INVALID_APK", "更新包的应用或版本信息不匹配。");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ApplicationInfo app = candidate.applicationInfo;
            if (app == null || app.minSdkVersion > Build.VERSION.SDK_INT) {
                throw new UpdateException("INCOMPATIBLE_SDK", "此更新不支持当前 Android 版本。");
            }
        }
        Set<Signature> expected = currentSigners(current);
        Set<Signature> actual = currentSigners(candidate);
        if (expected.isEmpty() || expected.contains(null) || !expected.equals(actual)) {
            throw new UpdateException("SIGNATURE_MISMATCH", "更新包签名与已安装应用不匹配。");
        }
    }

    /**
     * The cheap length test runs before hashing; the overrun guard still stops if the file grows
     * while it is being read.
     */
    private static void verifyBytes(File apk, UpdateManifest manifest) throws UpdateException, IOException {
        if (apk.length() != manifest.sizeBytes) {
            throw invalidBytes();
        }
        MessageDigest digest = sha256();
        long total = 0;
        byte[] buffer = new byte[64 * 1024];
        try (FileInputStream input = new FileInputStream(apk)) {
            for (int read; (read = input.read(buffer)) != -1;) {
                total += read;
                if (total > manifest.sizeBytes) {
                    throw invalidBytes();
                }
                digest.update(buffer, 0, read);
            }
        }
        if (total != manifest.sizeBytes || !matchesHash(digest.digest(), manifest.sha256)) {
            throw invalidBytes();
        }
    }

    /**
     * From API 28 getLongVersionCode includes the major part; earlier only the int field exists.
     */
    private static long versionCode(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * AtomicFile writes to a side file and renames it on finishWrite, so readFully sees either the
     * old receipt or the whole new one; failWrite discards it on error. The JSON stays far below
     * loadPrepared's 1024-byte limit.
     */
    private static void writeReceipt(AtomicFile receipt, UpdateManifest manifest) throws IOException, JSONException {
        JSONObject value = new JSONObject();
        value.put("sha256", manifest.sha256);
        value.put("sizeBytes", manifest.sizeBytes);
        value.put("versionCode", manifest.versionCode);
        FileOutputStream output = receipt.startWrite();
        try {
            output.write(value.toString().getBytes(StandardCharsets.UTF_8));
            receipt.finishWrite(output);
        } catch (IOException error) {
            receipt.failWrite(output);
            throw error;
        }
    }

    @PluginMethod
    public void continueInstall(PluginCall call) {
        runExclusive(call, new UpdateActionTask(this, call, 2));
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        runExclusive(call, new UpdateActionTask(this, call, 0));
    }

    @PluginMethod
    public void getInstalledVersion(PluginCall call) {
        // Runs directly on the calling thread and outside the busy lock; flags 0 is enough because
        // no signing data is needed here.
        try {
            PackageManager manager = getContext().getPackageManager();
            PackageInfo current = manager.getPackageInfo(getContext().getPackageName(), 0);
            JSObject response = new JSObject();
            response.put("packageName", current.packageName);
            response.put("versionCode", versionCode(current));
            response.put("versionName", current.versionName == null ? "" : current.versionName);
            response.put("sdkInt", Build.VERSION.SDK_INT);
            // canSideload is false only for Play-installed copies, the same test directInstall
            // uses to refuse updates.
            response.put("canSideload", !isPlayManaged(manager, current.packageName));
            call.resolve(response);
        } catch (PackageManager.NameNotFoundException | RuntimeException error) {
            call.reject("无法读取当前应用版本。", "VERSION_UNAVAILABLE");
        }
    }

    @Override
    public void handleOnDestroy() {
        // Set before shutdownNow so loops woken by the interrupt and any queued progress events
        // see teardown, and runExclusive rejects later calls.
        destroyed = true;
        worker.shutdownNow();
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        runExclusive(call, new UpdateActionTask(this, call, 1));
    }

    private static boolean isRedirect(int status) {
        return status == HttpURLConnection.HTTP_MOVED_PERM
            || status == HttpURLConnection.HTTP_MOVED_TEMP
            || status == HttpURLConnection.HTTP_SEE_OTHER
            || status == 307
            || status == 308;
    }
}
