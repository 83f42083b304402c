package cn.sh.wave.telsabex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONException;

/** Plays the web layer: calls plugin methods through MainActivity's bridge and reads what comes back. */
final class Web {
  /** One resolve (result set) or reject (message and code set). */
  static final class Answer {
    final JSObject result;
    final String message;
    final String code;

    Answer(JSObject result, String message, String code) {
      this.result = result;
      this.message = message;
      this.code = code;
    }
  }

  private Web() {
  }

  /** Sends the call; every answer it gets lands in the returned list. */
  static List<Answer> send(MainActivity activity, String plugin, String method, String options) {
    List<Answer> answers = new CopyOnWriteArrayList<>();
    try {
      PluginCall call = new PluginCall(new JSObject(options), (r, m, c) -> answers.add(new Answer(r, m, c)));
      activity.getBridge().callPluginMethod(plugin, method, call);
    } catch (JSONException e) {
      throw new AssertionError(e);
    }
    return answers;
  }

  static Answer call(MainActivity activity, String plugin, String method, String options) {
    return await(send(activity, plugin, method, options), 1);
  }

  static JSObject resolved(MainActivity activity, String plugin, String method, String options) {
    Answer answer = call(activity, plugin, method, options);
    if (answer.result == null) fail("rejected: " + answer.message + " " + answer.code);
    return answer.result;
  }

  static String rejected(MainActivity activity, String plugin, String method, String options) {
    Answer answer = call(activity, plugin, method, options);
    if (answer.result != null) fail("resolved: " + answer.result);
    return answer.message;
  }

  /** Runs the main looper while the plugins' thread works, until count answers are in. */
  static <T> T await(List<T> answers, int count) {
    until(() -> answers.size() >= count);
    return answers.get(count - 1);
  }

  /** Runs the main looper while other threads work, until done holds (10 s at most). */
  static void until(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10_000;
    while (!done.getAsBoolean()) {
      shadowOf(Looper.getMainLooper()).idle();
      if (System.currentTimeMillis() > end) fail("nothing came after 10 s");
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
