/*
 * Exposes one JavaScript-callable method, refresh, which redraws every placed widget from the
 * current cache and resolves. If redrawing throws, it rejects with the exception instead.
 */
package com.pelmevex.recordatorios;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "RecWidget")
public class RecWidgetPlugin extends Plugin {

    @PluginMethod
    public void refresh(PluginCall call) {
        try {
            RecWidgetProvider.refreshAll(getContext());
            call.resolve();
        } catch (Exception e) {
            call.reject("widget refresh falló", e);
        }
    }
}
