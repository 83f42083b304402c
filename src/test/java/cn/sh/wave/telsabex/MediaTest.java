/*
 * Tests the TelsaBexMedia export flow. begin makes an empty file under
 * cache/telsabex-exports/<id>/<name>, append writes base64 chunks at exact offsets, and save or
 * discard finishes the export. From API 29 save publishes into MediaStore; below that it opens a
 * document dialog whose result settles the pending call later, and answers collects that call's
 * replies.
 */
package cn.sh.wave.telsabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
  /**
   * FIRST and then SECOND at offset 3 give the five bytes 1 to 5 that every saved copy is checked
   * for.
   */
  private static final byte[] FIRST = {1, 2, 3};
  private static final byte[] SECOND = {4, 5};

  private MainActivity activity;
  /** What the pending save call has answered. */
  private List<Web.Answer> answers;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * Returns the export id; the name goes into the JSON unescaped, so it must need no escaping.
   */
  private String begin(String name) {
    return Web.resolved(activity, "TelsaBexMedia", "begin", "{\"name\": \"" + name + "\"}").optString("id");
  }

  private Web.Answer append(String id, int offset, byte[] bytes) {
    // NO_WRAP keeps the base64 on one line, with no newline inside the JSON string.
    return Web.call(activity, "TelsaBexMedia", "append", "{\"id\": \"" + id + "\", \"offset\": " + offset
        + ", \"bytes\": \"" + Base64.encodeToString(bytes, Base64.NO_WRAP) + "\"}");
  }

  private String staged(String name) {
    String id = begin(name);
    append(id, 0, FIRST);
    append(id, FIRST.length, SECOND);
    return id;
  }

  @Test
  public void beginStagesAnEmptyFileAloneUnderACheckedName() {
    JSObject staged = Web.resolved(activity, "TelsaBexMedia", "begin", "{\"name\": \"TelsaBex-clip_1.mp4\"}");
    File directory = new File(activity.getCacheDir(), "telsabex-exports/" + staged.optString("id"));
    File file = new File(directory, "TelsaBex-clip_1.mp4");
    // The directory holds only the new file, so each id gets a folder of its own.
    assertEquals(1, directory.list().length);
    assertEquals(0, file.length());
    assertEquals(Uri.fromFile(file).toString(), staged.optString("uri"));
    // Refused: a name with a path step, a name with another prefix, and a .gif name.
    for (String name : new String[] {"../x.mp4", "WatchPaw-clip.mp4", "TelsaBex-clip.gif"}) {
      assertEquals("成片文件名无效。", Web.rejected(activity, "TelsaBexMedia", "begin", "{\"name\": \"" + name + "\"}"));
    }
  }

  @Test
  public void appendWritesChunksAtTheExactOffset() throws Exception {
    String id = begin("TelsaBex-sticker-7.png");
    // A null message means the append resolved.
    assertEquals(null, append(id, 0, FIRST).message);
    // After 3 bytes, offset 0 is refused, and so is 5, which would leave a gap; only the current
    // length, 3, is accepted.
    assertEquals("成片写入位置或数据无效。", append(id, 0, FIRST).message);
    assertEquals("成片写入位置或数据无效。", append(id, 5, SECOND).message);
    assertEquals(null, append(id, FIRST.length, SECOND).message);
    File file = new File(activity.getCacheDir(), "telsabex-exports/" + id + "/TelsaBex-sticker-7.png");
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(file.toPath()));
  }

  @Test
  public void discardRemovesTheExportAndMayBeRepeated() {
    String id = staged("TelsaBex-a.jpg");
    Web.resolved(activity, "TelsaBexMedia", "discard", "{\"id\": \"" + id + "\"}");
    assertFalse(new File(activity.getCacheDir(), "telsabex-exports/" + id).exists());
    // A second discard of the same id still resolves, and save then finds nothing to save.
    Web.resolved(activity, "TelsaBexMedia", "discard", "{\"id\": \"" + id + "\"}");
    assertEquals("没有可保存的成片。", Web.rejected(activity, "TelsaBexMedia", "save", "{\"id\": \"" + id + "\"}"));
  }

  @Test
  public void saveOnApi29PublishesIntoTheAlbum() throws Exception {
    // An export that was begun but never written is refused like a missing one.
    assertEquals("没有可保存的成片。", Web.rejected(activity, "TelsaBexMedia", "save", "{\"id\": \"" + begin("TelsaBex-e.mp4") + "\"}"));
    String id = staged("TelsaBex-clip.mp4");
    JSObject result = Web.resolved(activity, "TelsaBexMedia", "save", "{\"id\": \"" + id + "\"}");
    assertEquals("album", result.optString("destination"));
    Uri videos = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    try (Cursor row = activity.getContentResolver().query(videos, new String[] {MediaStore.MediaColumns._ID,
        MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING},
        null, null, null)) {
      assertTrue(row.moveToFirst());
      assertEquals("TelsaBex-clip.mp4", row.getString(1));
      // startsWith, because RELATIVE_PATH can carry a trailing slash.
      assertTrue(row.getString(2).startsWith("Movies/TelsaBex"));
      // IS_PENDING 0 means the row was published and not left half-written.
      assertEquals(0, row.getInt(3));
      try (InputStream in = activity.getContentResolver().openInputStream(Uri.withAppendedPath(videos, row.getString(0)))) {
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, in.readAllBytes());
      }
    }
  }

  @Test
  public void saveBelowApi29GoesThroughTheSaveDialog() throws Exception {
    String id = staged("TelsaBex-shot.jpg");
    Intent dialog = openSaveDialog(id);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, dialog.getAction());
    assertEquals("image/jpeg", dialog.getType());
    assertEquals("TelsaBex-shot.jpg", dialog.getStringExtra(Intent.EXTRA_TITLE));
    File chosen = new File(activity.getFilesDir(), "chosen.jpg");
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
    // await waits for the first answer of the pending save; the bytes land in the file the dialog
    // returned.
    assertEquals("file", Web.await(answers, 1).result.optString("destination"));
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(chosen.toPath()));

    dialog = openSaveDialog(id);
    // A cancelled dialog resolves with "cancelled" rather than rejecting.
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_CANCELED, null);
    assertEquals("cancelled", Web.await(answers, 1).result.optString("destination"));
  }

  private Intent openSaveDialog(String id) {
    int sdk = Build.VERSION.SDK_INT;
    // SDK_INT is lowered only while the call is sent and its dialog is awaited, and the finally
    // block restores it so a failure cannot carry it into other tests.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    try {
      answers = Web.send(activity, "TelsaBexMedia", "save", "{\"id\": \"" + id + "\"}");
      // The lambda stores the started intent here, because a lambda cannot assign a local
      // variable.
      Intent[] started = new Intent[1];
      Web.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
      return started[0];
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}
