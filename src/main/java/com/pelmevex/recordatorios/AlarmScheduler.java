/*
 * Turns the reminder list into exact wake-up alarms, one per reminder id, each delivered to
 * AlarmReceiver with its data as extras. scheduleAll keeps only active reminders whose next_at is
 * still ahead and sets each one through scheduleOne. It remembers the scheduled ids in the
 * rec_alarms prefs so the next call can cancel alarms whose reminders dropped out. alarmIntent is
 * shared by setting and cancelling, so both build the same rec:id URI and therefore match.
 */
package com.pelmevex.recordatorios;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Alarmas exactas de los recordatorios; cada una despierta a AlarmReceiver con sus datos. */
public class AlarmScheduler {

    /** Alarmas de los activos con next_at futuro; cancela las de la llamada anterior que ya no están. */
    public static void scheduleAll(Context ctx, JSONArray reminders) throws Exception {
        long now = System.currentTimeMillis();
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < reminders.length(); i++) {
            JSONObject r = reminders.getJSONObject(i);
            String nextAt = r.optString("next_at", "");
            // Reminders that are not active, or have no next_at, get no alarm. Their id stays out
            // of ids, so any alarm left from an earlier call is cancelled below.
            if (!"active".equals(r.optString("status")) || nextAt.isEmpty()) continue;
            long when = SyncEngine.parseIso(nextAt);
            // A time already past is skipped rather than fired at once; like an inactive reminder,
            // it also loses any earlier alarm.
            if (when <= now) continue;
            String id = r.optString("id");
            scheduleOne(ctx, id, r.optString("title"), r.optString("body", ""),
                r.optString("rule", "none"), r.optString("at_local", ""), when);
            ids.add(id);
        }
        SharedPreferences p = ctx.getSharedPreferences("rec_alarms", Context.MODE_PRIVATE);
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        // Cancelling only needs a matching PendingIntent. alarmIntent on an empty Intent gives the
        // same class and rec:id URI, and extras are not compared, so it finds the alarm that was
        // set with full extras.
        for (String old : p.getStringSet("ids", Collections.emptySet())) {
            if (!ids.contains(old)) am.cancel(alarmIntent(ctx, new Intent(), old));
        }
        // The set is saved after cancelling, so it always equals the alarms just set; when nothing
        // qualifies, an empty set is stored. If parseIso throws partway through the list, the
        // method never gets here: earlier alarms stay set and the stored set is unchanged.
        p.edit().putStringSet("ids", ids).apply();
    }

    public static void scheduleOne(Context ctx, String id, String title, String body,
                                   String rule, String atLocal, long when) {
        Intent i = new Intent().putExtra("rid", id).putExtra("title", title)
            .putExtra("body", body).putExtra("rule", rule).putExtra("at_local", atLocal);
        // RTC_WAKEUP takes when as wall-clock epoch milliseconds. setExactAndAllowWhileIdle lets
        // the alarm fire and wake the device even while it is idle.
        ctx.getSystemService(AlarmManager.class).setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP, when, alarmIntent(ctx, i, id));
    }

    /** Uno por id (su URI), así reprogramar un id reemplaza su alarma. */
    static PendingIntent alarmIntent(Context ctx, Intent i, String id) {
        // This mutates the Intent passed in. With request code 0 for every reminder, the rec:id
        // URI is what keeps different ids apart. The same id yields the same PendingIntent, whose
        // extras FLAG_UPDATE_CURRENT refreshes.
        i.setClass(ctx, AlarmReceiver.class).setData(Uri.fromParts("rec", id, null));
        return PendingIntent.getBroadcast(ctx, 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
