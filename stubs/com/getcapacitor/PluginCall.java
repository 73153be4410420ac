// Stand-in for Capacitor's bridge, see BridgeActivity.
package com.getcapacitor;

/** One call from the web layer: its options in, and what the plug-in resolved or rejected. */
public class PluginCall {
    private final JSObject options;
    private JSObject data;
    private String errorMessage;

    PluginCall(JSObject options) { this.options = options; }

    public String getString(String key, String defaultValue) {
        return options.isNull(key) ? defaultValue : options.optString(key);
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject data) { this.data = data; }

    public void reject(String message, Exception e) { errorMessage = message; }

    /**
     * Returns the resolved data, whereas Capacitor's getData returns the call's input options.
     */
    public JSObject getData() { return data; }

    public String getErrorMessage() { return errorMessage; }
}
