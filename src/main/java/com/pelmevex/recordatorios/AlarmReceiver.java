/*
 * Runs when an exact alarm set by AlarmScheduler fires and posts a high-importance notification
 * with the alarm's title and body. It creates the notification channel first if it is missing. The
 * notification's single Done action rebroadcasts the alarm's data URI and all its extras (rid,
 * rule, at_local) to WidgetDoneReceiver with its ACTION, so finishing a reminder from the
 * notification takes the same path as the widget.
 */
package com.pelmevex.recordatorios;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Suena una alarma de AlarmScheduler: notificación con título y cuerpo, y una acción "Hecho"
 * que pasa por el mismo camino que el widget (WidgetDoneReceiver con rid, rule y at_local).
 */
public class AlarmReceiver extends BroadcastReceiver {
    static final String CHANNEL = "recordatorios";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // Android needs the channel before notify can use it, so the first alarm creates it under
        // the app name and later alarms find it and skip this step.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // The rec:id data URI is copied along with the extras because PendingIntent matching
        // ignores extras and every request code here is 0. Without the URI, one reminder's Done
        // action would be overwritten by another's under FLAG_UPDATE_CURRENT.
        Intent done = new Intent(ctx, WidgetDoneReceiver.class)
            .setAction(WidgetDoneReceiver.ACTION).setData(intent.getData())
            .putExtras(intent.getExtras());
        PendingIntent donePi = PendingIntent.getBroadcast(ctx, 0, done,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("body"))
            .setAutoCancel(true)
            .addAction(new Notification.Action.Builder(null, ctx.getString(R.string.done), donePi).build())
            .build();
        // Using the hash of rid as the id means a later alarm for the same reminder replaces its
        // earlier notification instead of stacking. The alarm intent must carry rid, or this line
        // throws.
        nm.notify(intent.getStringExtra("rid").hashCode(), n);
    }
}
