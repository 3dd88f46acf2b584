// Stand-in for Capacitor's Android library (not to be had here): the host side of the bridge. It
// creates the registered plug-ins, hands each the bridge and loads it, and plays the web side's part:
// adding event listeners and calling @PluginMethod methods by plug-in and method name.
package com.getcapacitor;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Bridge {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public Bridge(List<Class<? extends Plugin>> pluginClasses) {
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            CapacitorPlugin annotation = pluginClass.getAnnotation(CapacitorPlugin.class);
            String name = annotation != null ? annotation.name() : pluginClass.getSimpleName();
            Plugin plugin;
            try {
                plugin = pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + name, e);
            }
            plugin.setBridge(this);
            plugins.put(name, plugin);
            plugin.load();
        }
    }

    private Plugin plugin(String pluginName) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) throw new IllegalArgumentException("No plugin named " + pluginName);
        return plugin;
    }

    /** The web side's addListener(eventName, listener) on a plug-in. */
    public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
        plugin(pluginName).addListener(eventName, listener);
    }

    /** The web side's call of a plug-in method; the returned call holds what the method resolved. */
    public PluginCall callPluginMethod(String pluginName, String methodName) {
        Plugin plugin = plugin(pluginName);
        PluginCall call = new PluginCall();
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new IllegalArgumentException(methodName + " is not a @PluginMethod");
            }
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot call " + pluginName + "." + methodName, e);
        }
        return call;
    }
}
