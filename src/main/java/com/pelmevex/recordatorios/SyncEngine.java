/*
 * Runs one server sync and applies the result on the device. Pending queued requests are flushed
 * first, then the reminder list is fetched and entries marked done locally within the last 30 days
 * are dropped. The filtered list is cached, rendered into the widget cache and handed to
 * AlarmScheduler. runOnce is static synchronized, so concurrent callers in one process, such as
 * the worker and the widget receiver's thread, run one pass at a time. Any failure in the fetch
 * makes it return false.
 */
package com.pelmevex.recordatorios;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lógica compartida de sync:
 * GET /reminders → filtrar tumbas locales → cachear → aplicar local
 * (scheduleAll + cache del widget).
 */
public class SyncEngine {

    /**
     * Preferences key holding the last filtered server list as a JSON array string.
     */
    static final String CACHE_KEY = "rec_server_cache";
    /**
     * Holds a JSON array of at most five rows with emoji, title, when, color, id, rule and
     * at_local. RecWidgetService reads it and WidgetDoneReceiver prunes it.
     */
    static final String WIDGET_KEY = "widget_reminders";  // SharedPreferences

    // kind → [emoji, color]
    static final Map<String, String[]> KIND_UI = new HashMap<String, String[]>() {{
        // writeWidget shows any kind not in this map, or a missing kind, with the personal entry.
        put("personal", new String[]{"🏠", "#4da3ff"});
        put("arbitral", new String[]{"⚽", "#ff5a5a"});
        put("salud",    new String[]{"❤️", "#4da3ff"});
        put("eventos",  new String[]{"🎉", "#4cd964"});
        put("finanzas", new String[]{"💳", "#ff9e7d"});
    }};

    /** Una pasada completa. Devuelve true si hubo éxito. */
    public static synchronized boolean runOnce(Context ctx) {
        try {
            // Flushing before the GET lets queued actions, such as a done sent from the widget,
            // reach the server before the list is fetched.
            RecApi.flushQueue(ctx); // cola pendiente primero

            String body = RecApi.request("GET", "reminders", null);
            // A body without a reminders array throws here, and the pass returns false without
            // touching the caches or alarms.
            JSONArray reminders = new JSONObject(body).getJSONArray("reminders");
            reminders = filterTombs(ctx, reminders);

            // cache de la respuesta del servidor
            RecApi.prefs(ctx).edit().putString(CACHE_KEY, reminders.toString()).apply();

            applyLocal(ctx, reminders);
            return true;
        } catch (Exception e) {
            // A false result from any failure makes SyncWorker report retry.
            return false; // el worker pide reintento
        }
    }

    /**
     * Descarta los recordatorios que tienen tumba local ("rec_tomb") de
     * menos de 30 días, para no reprogramarlos.
     */
    static JSONArray filterTombs(Context ctx, JSONArray in) {
        try {
            // The tomb map is read from the CapacitorStorage preferences file under rec_tomb; when
            // absent, every reminder passes through.
            String tombJson = ctx.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
                .getString("rec_tomb", null);
            if (tombJson == null) return in;
            JSONObject tomb = new JSONObject(tombJson);
            // Thirty days in milliseconds is 30*24*3600*1000 = 2,592,000,000, which exceeds int
            // range, hence the long arithmetic.
            long now = System.currentTimeMillis(), holgura = 30L * 24 * 3600 * 1000;
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                JSONObject r = in.getJSONObject(i);
                // The tomb maps a reminder id to a millisecond timestamp; an id with no entry
                // reads 0 and is always kept.
                long t = tomb.optLong(r.optString("id"), 0);
                // Example: a tomb stamped 10 days ago gives now - t = 864,000,000, under the
                // limit, so the reminder is dropped. At 31 days it passes through again.
                if (t > 0 && now - t < holgura) continue; // marcado hecho: no reprogramar
                out.put(r);
            }
            return out;
        } catch (Exception e) {
            // Any read or parse error returns the input unfiltered rather than losing the fetched
            // reminders.
            return in;
        }
    }

    /** Aplica al estado local: agenda todas las alarmas y refresca el widget. */
    public static void applyLocal(Context ctx, JSONArray reminders) {
        // The widget and alarm steps are guarded separately, so a failure in one still lets the
        // other run.
        try {
            writeWidget(ctx, reminders);
            RecWidgetProvider.refreshAll(ctx);
        } catch (Exception ignore) {}
        try {
            AlarmScheduler.scheduleAll(ctx, reminders);
        } catch (Exception ignore) {}
    }

    /** Reconstruye el cache del widget: los primeros 5 activos con next_at. */
    static void writeWidget(Context ctx, JSONArray reminders) throws Exception {
        JSONArray out = new JSONArray();
        // The when label uses Spanish names for Venezuela, Caracas time and a 12-hour clock with
        // day, month, hour and minute.
        SimpleDateFormat fmt = new SimpleDateFormat("EEE d MMM h:mm a", new Locale("es", "VE"));
        fmt.setTimeZone(TimeZone.getTimeZone("America/Caracas"));
        int count = 0;
        // count caps the output at five rows. Skipped entries don't count, so later active
        // reminders can fill the free slots.
        for (int i = 0; i < reminders.length() && count < 5; i++) {
            JSONObject r = reminders.getJSONObject(i);
            if (!"active".equals(r.optString("status"))) continue;
            String nextAt = r.optString("next_at", "");
            if (nextAt.isEmpty()) continue;
            // An unparseable next_at throws out of writeWidget before the cache is saved, so the
            // previous widget cache stays in place.
            long next = parseIso(nextAt);
            String kind = r.optString("kind", "personal");
            String[] ui = KIND_UI.containsKey(kind) ? KIND_UI.get(kind) : KIND_UI.get("personal");
            JSONObject row = new JSONObject();
            row.put("emoji", ui[0]);
            row.put("title", r.optString("title"));
            row.put("when", fmt.format(new Date(next)));
            row.put("color", ui[1]);
            row.put("id", r.optString("id"));
            row.put("rule", r.optString("rule", "none"));
            row.put("at_local", r.optString("at_local", ""));
            out.put(row);
            count++;
        }
        // Saving happens only after the whole loop succeeds, so readers never see a partly built
        // list.
        RecApi.prefs(ctx).edit().putString(WIDGET_KEY, out.toString()).apply();
    }

    static long parseIso(String iso) throws Exception {
        SimpleDateFormat p = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        p.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Only the first 19 characters, up to the seconds, are parsed, and they are read as UTC.
        // Any fractional seconds or zone suffix after them is ignored, and a shorter string is
        // passed whole.
        String base = iso.length() >= 19 ? iso.substring(0, 19) : iso;
        return p.parse(base).getTime();
    }
}
