// Stand-in for Capacitor's Android runtime (not here): one call from the web layer, its options and its answer.
package com.getcapacitor;

public class PluginCall {
    /** The web layer's side of a call: it hears each resolve or reject. */
    public interface Listener {
        /** result is null when the call was rejected; message and code are null when it was resolved. */
        void onResponse(JSObject result, String message, String code);
    }

    private final JSObject data;
    private final Listener listener;

    public PluginCall(JSObject data, Listener listener) {
        this.data = data == null ? new JSObject() : data;
        this.listener = listener;
    }

    public JSObject getData() {
        return data;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String key) {
        Object value = data.opt(key);
        return value instanceof Integer ? (Integer) value : null;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        listener.onResponse(result == null ? new JSObject() : result, null, null);
    }

    public void reject(String message) {
        reject(message, null);
    }

    public void reject(String message, String code) {
        listener.onResponse(null, message, code);
    }
}
