// Stand-in for Capacitor's Android bridge, which is not served as a Maven artifact (see README): only
// what the project calls, plus the bridge's job of calling a plug-in's method for the web layer.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new HashMap<>();

    /** Registers a plug-in; call it before super.onCreate, where the plug-ins are made. */
    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.context = this;
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create plug-in " + c.getName(), e);
            }
        }
    }

    /** Calls pluginName.methodName(options) as the web layer would; the call holds the outcome. */
    public PluginCall callPlugin(String pluginName, String methodName, JSObject options) {
        Plugin p = plugins.get(pluginName);
        if (p == null) throw new IllegalArgumentException("no plug-in " + pluginName);
        PluginCall call = new PluginCall(options);
        try {
            Method m = p.getClass().getMethod(methodName, PluginCall.class);
            if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            // Runs the method at once on the caller's thread, whereas Capacitor's bridge queues
            // plug-in method calls onto its own background thread.
            m.invoke(p, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(pluginName + "." + methodName + " failed", e);
        }
        return call;
    }
}
