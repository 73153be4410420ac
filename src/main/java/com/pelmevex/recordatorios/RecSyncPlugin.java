package com.pelmevex.recordatorios;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

@CapacitorPlugin(name = "RecSync")
public class RecSyncPlugin extends Plugin {

    @PluginMethod
    public void scheduleAlarms(PluginCall call) {
        try {
            // A missing "json" defaults to an empty array, so scheduleAll receives no reminders
            // instead of the call failing.
            String json = call.getString("json", "[]");
            JSONArray reminders = new JSONArray(json);
            // Alarms are scheduled before the widget cache is rebuilt. A failure here rejects the
            // call and skips the widget update.
            AlarmScheduler.scheduleAll(getContext(), reminders);
            // Regenerar también el cache del widget con los mismos
            // recordatorios; un fallo aquí no impide resolver la llamada.
            try {
                SyncEngine.writeWidget(getContext(), reminders);
                RecWidgetProvider.refreshAll(getContext());
            } catch (Exception ignore) {}
            call.resolve();
        } catch (Exception e) {
            call.reject("scheduleAlarms fallo", e);
        }
    }

    @PluginMethod
    public void syncNow(PluginCall call) {
        WorkScheduler.once(getContext());
        call.resolve();
    }

    /**
     * Diagnóstico: programa una alarma de prueba para dentro de 15 s,
     * con el id "zztest" fijo. Devuelve el instante programado en "when".
     */
    @PluginMethod
    public void testAlarm(PluginCall call) {
        try {
            // 15000 ms means 15 s after the current wall-clock time.
            long when = System.currentTimeMillis() + 15000L;
            AlarmScheduler.scheduleOne(getContext(), "zztest",
                "Prueba local", "Si sonó, las alarmas funcionan.", "none", "", when);
            JSObject r = new JSObject();
            r.put("when", when);
            call.resolve(r);
        } catch (Exception e) {
            call.reject("testAlarm fallo", e);
        }
    }
}
