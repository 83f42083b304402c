/*
 * Passes each intent it is given to the WeChat plugin and closes at once with finish.
 */
package cn.sh.wave.telsabex.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.sh.wave.telsabex.TelsaBexWechatPlugin;

/** WeChat's app starts this activity with its answer; the plugin reads it, and the activity closes. */
public class WXEntryActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    TelsaBexWechatPlugin.receiveCallback(getIntent());
    finish();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent in step with the newest intent, which onNewIntent alone does not
    // do.
    setIntent(intent);
    TelsaBexWechatPlugin.receiveCallback(intent);
    finish();
  }
}
