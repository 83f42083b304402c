/*
 * Waits for one WeChat authorization response and settles the matching Capacitor call. A response
 * counts only while this handler is the plugin's pending one, and only for a SENDAUTH response
 * whose state matches. Success resolves with the code, and failures reject with a message. Both
 * paths clear the pending slot, remove the timeout and cancel tasks from the main handler and
 * detach the API before settling.
 */
package app.telsabex.callbacks;

import cn.sh.wave.telsabex.TelsaBexWechatPlugin;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/** Bridges the WeChat SDK auth response back to the pending Capacitor {@link PluginCall}. */
public final class WechatAuthHandler implements IWXAPIEventHandler {
    public final IWXAPI api;
    public final PluginCall call;
    public final String state;
    public boolean paused;
    /**
     * Each task calls fail with a fixed message when run. They are kept as fields so that the same
     * instances can be removed from the main handler.
     */
    public final WechatMessageTask timeoutTask = new WechatMessageTask(this, 0);
    public final WechatMessageTask cancelTask = new WechatMessageTask(this, 1);

    public WechatAuthHandler(IWXAPI api, PluginCall call, String state) {
        this.api = api;
        this.call = call;
        this.state = state;
    }

    @Override
    public final void onReq(BaseReq request) {
        // Requests from WeChat are ignored.
    }

    @Override
    public final void onResp(BaseResp response) {
        // A response for a superseded handler or for another command type is ignored, and the call
        // stays pending.
        if (TelsaBexWechatPlugin.getPending() != this || response.getType() != ConstantsAPI.COMMAND_SENDAUTH) {
            return;
        }
        if (!(response instanceof SendAuth.Resp authResponse)) {
            return;
        }
        if (!state.equals(authResponse.state)) {
            return;
        }
        if (authResponse.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            fail("已取消微信授权");
            return;
        }
        // A non-OK error code, or an OK response with a null or empty code, is treated as
        // incomplete.
        if (authResponse.errCode != BaseResp.ErrCode.ERR_OK || authResponse.code == null || authResponse.code.isEmpty()) {
            fail("微信授权未完成，请重试");
            return;
        }
        TelsaBexWechatPlugin.clearPending();
        TelsaBexWechatPlugin.getMainHandler().removeCallbacks(timeoutTask);
        TelsaBexWechatPlugin.getMainHandler().removeCallbacks(cancelTask);
        api.detach();
        call.resolve(new JSObject().put("code", authResponse.code));
    }

    public final void fail(String message) {
        if (TelsaBexWechatPlugin.getPending() != this) {
            return;
        }
        TelsaBexWechatPlugin.clearPending();
        TelsaBexWechatPlugin.getMainHandler().removeCallbacks(timeoutTask);
        TelsaBexWechatPlugin.getMainHandler().removeCallbacks(cancelTask);
        api.detach();
        call.reject(message);
    }
}
