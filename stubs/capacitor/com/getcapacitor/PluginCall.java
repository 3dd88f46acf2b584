// Stand-in for Capacitor's Android library (not to be had here): one call from the web side, holding
// the data its plug-in method resolved.
package com.getcapacitor;

public class PluginCall {
    private JSObject resolvedData;

    public void resolve(JSObject data) {
        resolvedData = data;
    }

    /** What the method resolved, or null while it has not. */
    public JSObject getResolvedData() {
        return resolvedData;
    }
}
