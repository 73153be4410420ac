/*
 * Builds and pushes the widget's RemoteViews. The list is backed by RecWidgetService, a tap on a
 * row's done button is sent as a broadcast to WidgetDoneReceiver, and a tap on the root or the
 * empty view opens MainActivity. refreshAll serves callers outside the system's update cycle: it
 * first tells the lists to reload their data, then rebuilds each widget's views.
 */
package com.pelmevex.recordatorios;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class RecWidgetProvider extends AppWidgetProvider {

    public static void refreshAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, RecWidgetProvider.class));
        // With no widgets placed there is nothing to notify or rebuild, so it returns early.
        if (ids == null || ids.length == 0) return;
        // Makes each list's factory rerun onDataSetChanged, which rereads the cache stored under
        // SyncEngine.WIDGET_KEY.
        mgr.notifyAppWidgetViewDataChanged(ids, R.id.widget_list);
        for (int id : ids) update(ctx, mgr, id);
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) update(ctx, mgr, id);
    }

    private static void update(Context ctx, AppWidgetManager mgr, int id) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_recordatorios);

        // Lista
        Intent svc = new Intent(ctx, RecWidgetService.class);
        svc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        rv.setRemoteAdapter(R.id.widget_list, svc);
        rv.setEmptyView(R.id.widget_list, R.id.widget_empty);

        // "Hecho" desde la fila → broadcast a nuestro receiver
        Intent done = new Intent(ctx, WidgetDoneReceiver.class)
            .setAction(WidgetDoneReceiver.ACTION);
        // FLAG_MUTABLE lets each row's fill-in intent merge its rid, rule and at_local extras into
        // this one shared template.
        PendingIntent tmpl = PendingIntent.getBroadcast(ctx, 0, done,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        rv.setPendingIntentTemplate(R.id.widget_list, tmpl);

        // Tocar el widget o la vista vacía abre la app
        PendingIntent open = PendingIntent.getActivity(ctx, 0,
            new Intent(ctx, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        rv.setOnClickPendingIntent(R.id.widget_root, open);
        rv.setOnClickPendingIntent(R.id.widget_empty, open);

        mgr.updateAppWidget(id, rv);
    }
}
