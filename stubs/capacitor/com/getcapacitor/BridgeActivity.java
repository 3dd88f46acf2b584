// Stand-in for Capacitor's Android library (not to be had here): the activity that hosts the bridge.
// Plug-ins registered before super.onCreate are created and loaded there.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
    protected Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridge = new Bridge(initialPlugins);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
