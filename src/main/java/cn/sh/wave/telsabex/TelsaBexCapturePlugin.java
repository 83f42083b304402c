/*
 * Lets web code turn screen-capture protection of the app window on or off. setGuard checks for an
 * activity and moves the work to the UI thread, and runSetGuard sets or clears FLAG_SECURE, then
 * answers with the value it applied.
 */
package cn.sh.wave.telsabex;

import app.telsabex.callbacks.PluginTask;

import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TelsaBexCapture")
public class TelsaBexCapturePlugin extends Plugin {
  @PluginMethod
  public void setGuard(PluginCall call) {
    BridgeActivity activity = getActivity();
    // Without an activity there is no window to flag, so the call is rejected at once.
    if (activity == null) {
      call.reject("应用窗口不可用。");
      return;
    }
    // Window flags change on the UI thread only.
    activity.runOnUiThread(new PluginTask(this, activity, call, 0));
  }

  /** FLAG_SECURE keeps the window out of screenshots, recordings and the recent-apps preview. */
  public static void runSetGuard(TelsaBexCapturePlugin plugin, PluginCall call, BridgeActivity activity) {
    // A missing "enabled" reads as false, so a call without it clears the protection.
    boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    if (enabled) {
      activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    } else {
      activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
    call.resolve(new JSObject().put("enabled", enabled));
  }
}
