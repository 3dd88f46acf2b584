// Stand-in for Capacitor's Android library (not to be had here): the base of a plug-in, holding its
// bridge and the web side's event listeners.
package com.getcapacitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {
    private Bridge bridge;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Bridge getBridge() {
        return bridge;
    }

    /** Called once by the bridge after the plug-in is created. */
    public void load() {
    }

    synchronized void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(listener);
    }

    protected synchronized boolean hasListeners(String eventName) {
        List<Consumer<JSObject>> forEvent = listeners.get(eventName);
        return forEvent != null && !forEvent.isEmpty();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<Consumer<JSObject>> forEvent;
        synchronized (this) {
            forEvent = new ArrayList<>(listeners.getOrDefault(eventName, new ArrayList<>()));
        }
        for (Consumer<JSObject> listener : forEvent) {
            listener.accept(data);
        }
    }
}
