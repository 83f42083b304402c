/*
 * Runs a WeChat login authorization and passes WeChat's reply back to the waiting plugin call.
 * authorize checks appId and state, then moves to the main thread, where startAuthorization allows
 * only one request at a time. That request is held in the static pending field, which
 * receiveCallback and the pause, resume and destroy hooks all share. Timeout and cancel tasks are
 * scheduled on one shared main-looper Handler, and the pause and resume methods move the cancel
 * task.
 */
package cn.sh.wave.telsabex;

import app.telsabex.callbacks.PluginActionTask;
import app.telsabex.callbacks.WechatAuthHandler;
import app.telsabex.callbacks.WechatStepTask;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@CapacitorPlugin(name = "TelsaBexWechat")
public class TelsaBexWechatPlugin extends Plugin {
  /**
   * 300000 ms is five minutes, counted from when the request is sent to WeChat.
   */
  private static final long AUTH_TIMEOUT_MS = 300_000;
  /**
   * After the app resumes from a pause, a reply must arrive within 800 ms or the cancel task runs.
   */
  private static final long RESUME_GRACE_MS = 800;
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Static so that receiveCallback, called without a plugin instance, can reach the one request in
   * flight.
   */
  private static WechatAuthHandler pending;

  @Override
  public void handleOnDestroy() { MAIN.post(new WechatStepTask(0)); }
  @Override
  public void handleOnPause() { MAIN.post(new WechatStepTask(1)); }
  @Override
  public void handleOnResume() { MAIN.post(new WechatStepTask(2)); }

  @PluginMethod
  public void authorize(PluginCall call) {
    String appId = call.getString("appId");
    String state = call.getString("state");
    // appId is "wx" plus 16 letters or digits; state must be exactly 43 URL-safe Base64
    // characters, the unpadded length of 32 bytes.
    if (appId == null || !appId.matches("wx[A-Za-z0-9]{16}") || state == null || !state.matches("[A-Za-z0-9_-]{43}")) {
      call.reject("微信授权参数无效");
      return;
    }
    MAIN.post(new PluginActionTask(this, call, appId, state));
  }

  public void startAuthorization(PluginCall call, String appId, String state) {
    // A second request is rejected and the first one is left untouched.
    if (pending != null) {
      call.reject("已有微信授权正在进行");
      return;
    }
    IWXAPI api = WXAPIFactory.createWXAPI(getContext().getApplicationContext(), appId, true);
    WechatAuthHandler handler = new WechatAuthHandler(api, call, state);
    // Set before the checks below so that every failure is reported through this same handler.
    pending = handler;
    try {
      if (!api.isWXAppInstalled()) {
        handler.fail("请先安装微信");
        return;
      }
      SendAuth.Req request = new SendAuth.Req();
      request.scope = "snsapi_userinfo";
      request.state = state;
      if (!api.registerApp(appId) || !api.sendReq(request)) {
        handler.fail("无法打开微信授权");
        return;
      }
      // The five-minute timeout is only armed once the request has actually been sent.
      MAIN.postDelayed(handler.timeoutTask, AUTH_TIMEOUT_MS);
    } catch (RuntimeException cause) {
      handler.fail("无法打开微信授权");
    }
  }

  public static void receiveCallback(Intent intent) {
    WechatAuthHandler handler = pending;
    if (handler == null || intent == null) return;
    // Removing the cancel task keeps the resume grace period from cutting off a reply that has
    // already arrived.
    MAIN.removeCallbacks(handler.cancelTask);
    try {
      handler.api.handleIntent(intent, handler);
    } catch (RuntimeException ignored) {}
  }

  public static void destroyPending() {
    if (pending != null) pending.fail("应用窗口已关闭，请重试");
  }

  public static void pausePending() {
    if (pending == null) return;
    // The flag lets resumePending start the grace period only for a resume that follows a pause
    // during this request.
    pending.paused = true;
    MAIN.removeCallbacks(pending.cancelTask);
  }

  // After returning from WeChat, wait briefly for its callback before cancelling.
  public static void resumePending() {
    if (pending != null && pending.paused) {
      MAIN.removeCallbacks(pending.cancelTask);
      MAIN.postDelayed(pending.cancelTask, RESUME_GRACE_MS);
    }
  }

  public static Handler getMainHandler() { return MAIN; }

  public static WechatAuthHandler getPending() { return pending; }

  public static void clearPending() { pending = null; }
}
