/*
 * Starts the web bridge with six native plugins registered, so web code can reach each one by its
 * plugin name.
 */
package cn.sh.wave.telsabex;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Registration comes before super.onCreate, because the bridge is built there and only loads
    // plugins registered by then.
    registerPlugin(TelsaBexAlarmPlugin.class);
    registerPlugin(TelsaBexMediaPlugin.class);
    registerPlugin(TelsaBexUpdatePlugin.class);
    registerPlugin(TelsaBexWechatPlugin.class);
    registerPlugin(TelsaBexLocationPlugin.class);
    registerPlugin(TelsaBexCapturePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
