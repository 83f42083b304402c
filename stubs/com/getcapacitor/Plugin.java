// Stand-in for Capacitor's Android runtime (not here): the base of a native plugin, joined to its bridge.
package com.getcapacitor;

import android.content.Context;
import android.content.Intent;

public class Plugin {
    Bridge bridge;

    public void load() {
    }

    protected void handleOnPause() {
    }

    protected void handleOnResume() {
    }

    protected void handleOnDestroy() {
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public BridgeActivity getActivity() {
        return bridge.getActivity();
    }

    public Bridge getBridge() {
        return bridge;
    }

    protected void notifyListeners(String eventName, JSObject data) {
        bridge.notifyListeners(this, eventName, data);
    }

    /** Starts the intent; its result goes to this plugin's @ActivityCallback method named callbackName, with call. */
    public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
        bridge.startActivityForResult(this, call, intent, callbackName);
    }
}
