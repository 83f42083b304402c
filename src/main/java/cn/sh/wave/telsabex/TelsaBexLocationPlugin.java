/*
 * Turns a latitude and longitude from web code into address text with the platform Geocoder.
 * reverseGeocode validates the pair, keeps the call in pendingCalls under a fresh id and starts
 * the lookup. deliverResult later settles the kept call by that id, and formatAddressList builds
 * the text from the matches. From API 33 the lookup answers through a listener; below that it
 * blocks and answers before reverseGeocode returns.
 */
package cn.sh.wave.telsabex;

import app.telsabex.callbacks.GeocodeCallback;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@CapacitorPlugin(name = "TelsaBexLocation")
public class TelsaBexLocationPlugin extends Plugin {
  private static final int MAX_RESULTS = 5;
  /**
   * Static, so ids stay unique across plugin instances for the life of the process.
   */
  private static final AtomicLong NEXT_REQUEST_ID = new AtomicLong();
  /** Calls waiting for the geocoder, under the id their GeocodeCallback carries. */
  private final Map<Long, PluginCall> pendingCalls = new ConcurrentHashMap<>();

  @PluginMethod
  public void reverseGeocode(PluginCall call) {
    double latitude = call.getData().optDouble("latitude", Double.NaN);
    double longitude = call.getData().optDouble("longitude", Double.NaN);
    // NaN fails both range checks, so a missing or non-numeric coordinate is refused here.
    if (!(latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180)) {
      call.reject("经纬度无效。");
      return;
    }
    long requestId = NEXT_REQUEST_ID.incrementAndGet();
    // The call is stored before the lookup starts, so an answer that comes back at once still
    // finds it.
    pendingCalls.put(requestId, call);
    GeocodeCallback callback = new GeocodeCallback(this, requestId);
    Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      geocoder.getFromLocation(latitude, longitude, MAX_RESULTS, callback);
      return;
    }
    // Before API 33 only the blocking form exists; plugin methods run off the main thread.
    try {
      callback.onGeocode(geocoder.getFromLocation(latitude, longitude, MAX_RESULTS));
    } catch (IOException | IllegalArgumentException error) {
      callback.onError(error.getMessage());
    }
  }

  /** Settles the call kept under requestId: with the address text, or rejected when text is null. */
  public static void deliverResult(TelsaBexLocationPlugin plugin, long requestId, String text) {
    // remove rather than get, so each call is settled at most once; a second answer for the same
    // id finds null and is dropped.
    PluginCall call = plugin.pendingCalls.remove(requestId);
    if (call == null) return;
    if (text == null) {
      call.reject("无法获取该位置的地址。");
      return;
    }
    call.resolve(new JSObject().put("address", text));
  }

  /** One line a match, its address lines joined by spaces; null when no match has any line. */
  public static String formatAddressList(List<Address> matches) {
    StringBuilder text = new StringBuilder();
    if (matches != null) {
      for (Address address : matches) {
        StringBuilder line = new StringBuilder();
        // getMaxAddressLineIndex is -1 for an address with no lines, so the loop is skipped and
        // that match adds nothing.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
          if (line.length() > 0) line.append(' ');
          line.append(address.getAddressLine(i));
        }
        if (line.length() == 0) continue;
        // Example: matches with lines ["A", "B"] and ["C"] give "A B\nC"; a newline goes only
        // between kept lines.
        if (text.length() > 0) text.append('\n');
        text.append(line);
      }
    }
    // With null or empty matches the builder stays empty, so null comes back here too.
    return text.length() == 0 ? null : text.toString();
  }
}
