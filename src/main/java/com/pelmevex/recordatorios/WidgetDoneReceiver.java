/*
 * Handles the done tap on a widget row. It checks the action and reminder id and ignores a repeat
 * of the same id within 30 seconds. It then removes the row from the widget cache and redraws at
 * once. On a background thread it queues a POST to the server and runs a sync, which rewrites the
 * caches from the server's answer.
 */
package com.pelmevex.recordatorios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetDoneReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.pelmevex.recordatorios.WIDGET_DONE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())) return;
        final String rid = intent.getStringExtra("rid");
        // Missing extras default to rule none and an empty at_local; either one leaves the request
        // without a body.
        final String rule = intent.getStringExtra("rule") == null ? "none" : intent.getStringExtra("rule");
        final String at = intent.getStringExtra("at_local") == null ? "" : intent.getStringExtra("at_local");
        if (rid == null || rid.isEmpty()) return;

        // cooldown: ignorar un segundo "hecho" del mismo id en menos de 30 s
        try {
            long now = System.currentTimeMillis();
            SharedPreferences guard =
                context.getSharedPreferences("rec_guard", Context.MODE_PRIVATE);
            // The last accepted tap time per id lives in rec_guard. An unseen id reads 0, so now -
            // 0 is far above 30000 and the tap passes.
            if (now - guard.getLong("done_" + rid, 0) < 30000L) return;
            guard.edit().putLong("done_" + rid, now).apply();
        } catch (Exception ignore) {}

        // Quitar el item del cache del widget de inmediato.
        try {
            JSONArray arr = new JSONArray(RecApi.prefs(context)
                .getString(SyncEngine.WIDGET_KEY, "[]"));
            JSONArray out = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Every row with this id is removed, leaving the other rows in their existing
                // order.
                if (!rid.equals(o.optString("id"))) out.put(o);
            }
            RecApi.prefs(context).edit()
                .putString(SyncEngine.WIDGET_KEY, out.toString()).apply();
            RecWidgetProvider.refreshAll(context);
        } catch (Exception ignore) {}

        // El trabajo de red va en un hilo aparte, con goAsync para que el
        // receiver siga vivo hasta terminar.
        final PendingResult pr = goAsync();
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                String body = null;
                // A body is sent only when the rule is not none and at_local is known.
                // JSONObject.quote wraps each value in quotes and escapes it.
                if (!"none".equals(rule) && !at.isEmpty()) {
                    body = "{\"rule\":" + JSONObject.quote(rule) + ",\"at_local\":" + JSONObject.quote(at) + "}";
                }
                RecApi.enqueue(app, "POST", "reminders/" + rid + "/done", body);
                // Enqueuing before runOnce lets that pass's flushQueue send this request ahead of
                // the GET.
                SyncEngine.runOnce(app); // drena la cola y refresca cache+widget
            } finally {
                pr.finish();
            }
        }).start();
    }
}
