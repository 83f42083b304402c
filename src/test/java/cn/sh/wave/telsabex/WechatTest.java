package cn.sh.wave.telsabex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import cn.sh.wave.telsabex.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WechatTest.UncheckedFactory.class)
public class WechatTest {
  /** No test holds WeChat's certificate, so the real SDK runs without comparing it. */
  @Implements(WXAPIFactory.class)
  public static class UncheckedFactory {
    @Implementation
    protected static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
      return reflector(Real.class).createWXAPI(context, appId, false);
    }

    @ForType(WXAPIFactory.class)
    interface Real {
      @Static
      @Direct
      IWXAPI createWXAPI(Context context, String appId, boolean checkSignature);
    }
  }

  private static final String APP_ID = "wx0123456789abcdef";
  private static final String STATE = "abcdefghijklmnopqrstuvwxyz_ABCDEFGHIJKLM-01";
  private static final String REQUEST = "{\"appId\": \"" + APP_ID + "\", \"state\": \"" + STATE + "\"}";

  private ActivityController<MainActivity> controller;
  private Application app;

  @Before
  public void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    app = controller.get().getApplication();
  }

  private void installWechat() {
    PackageInfo wechat = new PackageInfo();
    wechat.packageName = "com.tencent.mm";
    wechat.applicationInfo = new ApplicationInfo();
    wechat.applicationInfo.packageName = "com.tencent.mm";
    shadowOf(app.getPackageManager()).installPackage(wechat);
  }

  /** Sends authorize and checks that WeChat was asked for the user's info with this state. */
  private List<Web.Answer> authorize() {
    installWechat();
    List<Web.Answer> answers = Web.send(controller.get(), "TelsaBexWechat", "authorize", REQUEST);
    Intent[] started = new Intent[1];
    Web.until(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
    assertEquals("com.tencent.mm", started[0].getComponent().getPackageName());
    SendAuth.Req request = new SendAuth.Req(started[0].getExtras());
    assertEquals("snsapi_userinfo", request.scope);
    assertEquals(STATE, request.state);
    return answers;
  }

  /** Plays WeChat's answer: sent as WeChat's app sends it, delivered to WXEntryActivity. */
  private void answer(int errCode, String state, String code) {
    SendAuth.Resp response = new SendAuth.Resp();
    response.errCode = errCode;
    response.state = state;
    response.code = code;
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = "cn.sh.wave.telsabex";
    args.targetClassName = "cn.sh.wave.telsabex" + MMessageActV2.DEFAULT_ENTRY_CLASS_NAME;
    args.content = "weixin://sendresp?appid=" + APP_ID;
    args.bundle = new Bundle();
    response.toBundle(args.bundle);
    MMessageActV2.send(new ContextWrapper(app) {
      @Override
      public String getPackageName() {
        return "com.tencent.mm";
      }
    }, args);
    Intent intent = shadowOf(app).getNextStartedActivity();
    intent.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
    Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
  }

  private static void idle(Duration duration) {
    shadowOf(Looper.getMainLooper()).idleFor(duration);
  }

  @Test
  public void authorizeResolvesWithWechatsCode() {
    List<Web.Answer> answers = authorize();
    answer(0, STATE, "code-1");
    assertEquals("code-1", Web.await(answers, 1).result.optString("code"));
    idle(Duration.ofMinutes(6));
    assertEquals(1, answers.size());
  }

  @Test
  public void refusalsBeforeWechatIsAsked() {
    assertEquals("微信授权参数无效", Web.rejected(controller.get(), "TelsaBexWechat", "authorize",
        "{\"appId\": \"" + APP_ID + "\", \"state\": \"short\"}"));
    assertEquals("请先安装微信", Web.rejected(controller.get(), "TelsaBexWechat", "authorize", REQUEST));
    List<Web.Answer> first = authorize();
    assertEquals("已有微信授权正在进行", Web.rejected(controller.get(), "TelsaBexWechat", "authorize", REQUEST));
    answer(-2, STATE, null);
    assertEquals("已取消微信授权", Web.await(first, 1).message);
  }

  @Test
  public void anAnswerForAnotherStateIsIgnoredUntilTheTimeout() {
    List<Web.Answer> answers = authorize();
    answer(0, STATE.replace('a', 'b'), "code-2");
    idle(Duration.ofMinutes(5).minusSeconds(1));
    assertEquals(0, answers.size());
    idle(Duration.ofSeconds(1));
    assertEquals("微信授权已超时，请重试", Web.await(answers, 1).message);
  }

  @Test
  public void pauseAndResumeWithoutAnAnswerCancels() {
    List<Web.Answer> answers = authorize();
    controller.pause().resume();
    idle(Duration.ofMillis(799));
    assertEquals(0, answers.size());
    idle(Duration.ofMillis(1));
    assertEquals("已取消微信授权", Web.await(answers, 1).message);
    idle(Duration.ofMinutes(6));
    assertEquals(1, answers.size());
  }

  @Test
  public void destroyingTheActivityRejects() {
    List<Web.Answer> answers = authorize();
    controller.pause().stop().destroy();
    assertEquals("应用窗口已关闭，请重试", Web.await(answers, 1).message);
  }
}
