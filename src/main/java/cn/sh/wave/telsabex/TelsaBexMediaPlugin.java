/*
 * Stages a media export in the app cache and then saves it either to the system gallery or to a
 * location the user picks. The flow runs in this order: begin checks the file name, clears old
 * exports and creates an empty file in a new UUID directory, then returns that id with a file URI.
 * Next, append adds Base64 chunks at the exact current end of the file, and save publishes the
 * file. The id is the only link between calls, and each id directory holds exactly one file, which
 * discard deletes.
 */
package cn.sh.wave.telsabex;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import app.telsabex.callbacks.PluginActionTask;
import app.telsabex.callbacks.PluginTask;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@CapacitorPlugin(name = "TelsaBexMedia")
public class TelsaBexMediaPlugin extends Plugin {

  /**
   * Caps the Base64 text in one append call; 350000 characters decode to at most 262500 bytes
   * (350000 / 4 * 3).
   */
  private static final int MAX_ENCODED_CHUNK = 350000;
  /**
   * The total size cap for one staged file, 64 MiB or 67108864 bytes, checked after each chunk is
   * decoded.
   */
  private static final long MAX_BYTES = 64L * 1024 * 1024;

  private File exportCache() {
    return new File(getContext().getCacheDir(), "telsabex-exports");
  }

  // Each export lives alone in a cache directory named by its UUID.
  private File getExport(PluginCall call) {
    String id = call.getString("id", "");
    // Only the lowercase canonical UUID form that begin returns is accepted, so the id can only
    // name a single directory directly under the cache root.
    if (!id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) return null;
    File[] files = new File(exportCache(), id).listFiles();
    // A missing directory makes listFiles return null; an empty directory, extra entries or a
    // subdirectory also give null.
    return files != null && files.length == 1 && files[0].isFile() ? files[0] : null;
  }

  private void copyFile(File source, Uri destination) throws IOException {
    try (FileInputStream input = new FileInputStream(source);
        OutputStream output = getContext().getContentResolver().openOutputStream(destination, "w")) {
      // ContentResolver.openOutputStream may return null, and that case is turned into an
      // IOException so it takes the same reject path.
      if (output == null) throw new IOException("Destination is not writable");
      byte[] buffer = new byte[32768];
      int count;
      while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
    }
  }

  /**
   * Copies the staged file to the chosen URI and resolves with destination "file"; a null source
   * or any IO or runtime error rejects with one fixed message.
   */
  public void copyExportAndResolve(File source, Uri destination, PluginCall call) {
    try {
      if (source == null) throw new IOException("Export missing");
      copyFile(source, destination);
      JSObject result = new JSObject();
      result.put("destination", "file");
      call.resolve(result);
    } catch (IOException | RuntimeException ignored) {
      call.reject("保存文件失败。");
    }
  }

  @ActivityCallback
  private void onDocumentSelected(PluginCall call, ActivityResult outcome) {
    // Capacitor passes a null call when the saved call can no longer be found, and then there is
    // nothing to answer.
    if (call == null) return;
    Intent data = outcome.getData();
    Uri uri = data == null ? null : data.getData();
    // Backing out of the picker is not an error: the call resolves with destination "cancelled"
    // rather than rejecting.
    if (outcome.getResultCode() != Activity.RESULT_OK || uri == null) {
      JSObject result = new JSObject();
      result.put("destination", "cancelled");
      call.resolve(result);
      return;
    }
    // The export is looked up again from the call's id, and a null result is rejected later as a
    // missing export.
    File source = getExport(call);
    getBridge().execute(new PluginActionTask(this, source, uri, call, 0));
  }

  public void launchSaveDocument(PluginCall call, Intent intent) {
    try {
      // The callback is found by this method name, so renaming onDocumentSelected breaks the link.
      startActivityForResult(call, intent, "onDocumentSelected");
    } catch (RuntimeException ignored) {
      call.reject("无法打开系统文件保存窗口。");
    }
  }

  private void saveToGallery(PluginCall call, File source) {
    ContentResolver resolver = getContext().getContentResolver();
    // Only .mp4 counts as video; .jpg and .png go to the images collection.
    boolean video = source.getName().endsWith(".mp4");
    Uri collection = video
      ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
      : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    ContentValues values = new ContentValues();
    values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
    values.put(MediaStore.MediaColumns.MIME_TYPE, mediaType(source));
    // For example, a video lands in Movies/TelsaBex and a sticker in Pictures/TelsaBex.
    values.put(MediaStore.MediaColumns.RELATIVE_PATH, (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES) + "/TelsaBex");
    // Pending entries stay hidden from other apps until the copy is done; the update below clears
    // the flag.
    values.put(MediaStore.MediaColumns.IS_PENDING, 1);
    Uri uri = null;
    try {
      uri = resolver.insert(collection, values);
      if (uri == null) throw new IOException("MediaStore insert failed");
      copyFile(source, uri);
      ContentValues published = new ContentValues();
      published.put(MediaStore.MediaColumns.IS_PENDING, 0);
      // The publish must change exactly one row, otherwise the entry is treated as failed and
      // deleted.
      if (resolver.update(uri, published, null, null) != 1) throw new IOException("MediaStore publish failed");
      JSObject result = new JSObject();
      result.put("destination", "album");
      call.resolve(result);
    } catch (IOException | RuntimeException ignored) {
      // Drop the half-written gallery entry.
      if (uri != null) {
        try { resolver.delete(uri, null, null); } catch (RuntimeException ignoredDelete) {}
      }
      call.reject("无法保存到系统相册。");
    }
  }

  private static String mediaType(File file) {
    String name = file.getName();
    // Names here have passed begin's pattern, so anything other than .mp4 or .png is .jpg.
    return name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png" : "image/jpeg";
  }

  @PluginMethod
  public void begin(PluginCall call) {
    String name = call.getString("name", "");
    // Allowed forms are TelsaBex-<1 to 80 of [A-Za-z0-9_-]>.mp4 or .jpg, and TelsaBex-sticker-<1
    // to 16 digits>.png. No path parts can get through.
    if (!name.matches("TelsaBex-(?:[A-Za-z0-9_-]{1,80}\\.(?:mp4|jpg)|sticker-[0-9]{1,16}\\.png)")) {
      call.reject("成片文件名无效。");
      return;
    }
    File root = exportCache();
    // Stale exports are cleaned up only here, at the start of each new export.
    removeExpiredExports(root);
    String id = UUID.randomUUID().toString();
    File directory = new File(root, id);
    File file = new File(directory, name);
    try {
      // mkdirs returns false if the directory already exists, so a reused id fails rather than
      // mixing files.
      if (!directory.mkdirs() || !file.createNewFile()) throw new IOException("Could not stage media");
      JSObject result = new JSObject();
      result.put("id", id);
      result.put("uri", Uri.fromFile(file).toString());
      call.resolve(result);
    } catch (IOException ignored) {
      removeExport(directory);
      call.reject("无法准备成片文件。");
    }
  }

  @PluginMethod
  public void append(PluginCall call) {
    File file = getExport(call);
    String data = call.getString("bytes", "");
    Integer offset = call.getInt("offset");
    // The offset must equal the current file length, so chunks must arrive in order; a repeated or
    // skipped chunk is rejected. For example, after one full 262500-byte chunk the next offset
    // must be 262500.
    if (file == null || offset == null || offset.longValue() != file.length() || data.isEmpty() || data.length() > MAX_ENCODED_CHUNK) {
      call.reject("成片写入位置或数据无效。");
      return;
    }
    try {
      // Malformed Base64 throws IllegalArgumentException, which is caught below.
      byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
      // Checked before writing, so a chunk that would pass 67108864 bytes leaves the file
      // unchanged.
      if (file.length() + bytes.length > MAX_BYTES) throw new IOException("Media limit exceeded");
      try (FileOutputStream out = new FileOutputStream(file, true)) { out.write(bytes); }
      call.resolve();
    } catch (IOException | IllegalArgumentException ignored) {
      call.reject("写入成片失败。");
    }
  }

  @PluginMethod
  public void discard(PluginCall call) {
    File file = getExport(call);
    // Deletes the whole id directory; an unknown or invalid id still resolves.
    if (file != null) removeExport(file.getParentFile());
    call.resolve();
  }

  @PluginMethod
  public void save(PluginCall call) {
    File file = getExport(call);
    // A file that was begun but never appended to is rejected as having nothing to save.
    if (file == null || file.length() == 0) {
      call.reject("没有可保存的成片。");
      return;
    }
    // Android 10 and later use MediaStore, where RELATIVE_PATH and IS_PENDING are available; older
    // versions fall back to the create-document picker.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      saveToGallery(call, file);
      return;
    }
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType(mediaType(file))
      .putExtra(Intent.EXTRA_TITLE, file.getName());
    // Posted to the activity's UI thread rather than run on the plugin call's thread.
    getActivity().runOnUiThread(new PluginTask(this, intent, call, 1));
  }

  private static void removeExport(File directory) {
    // Clears only one level: the files are deleted first, because File.delete cannot remove a
    // non-empty directory.
    File[] files = directory.listFiles();
    if (files != null) for (File file : files) file.delete();
    directory.delete();
  }

  // Staged exports older than a day are removed.
  private static void removeExpiredExports(File root) {
    // For example, at 1000000000000 ms the cutoff is 999913600000, 86400000 ms earlier.
    long cutoff = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1);
    // A missing root makes listFiles return null, which is handled just below.
    File[] files = root.listFiles(file -> file.lastModified() < cutoff);
    if (files == null) return;
    for (File file : files) removeExport(file);
  }

}
