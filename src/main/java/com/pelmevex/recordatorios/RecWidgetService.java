/*
 * Supplies the widget list's rows from a JSON array cached in preferences under
 * SyncEngine.WIDGET_KEY. The factory reloads that array in onDataSetChanged and reports its length
 * as the row count. Each entry becomes a widget_row view whose done button carries the reminder's
 * id, rule and at_local for WidgetDoneReceiver.
 */
package com.pelmevex.recordatorios;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new Factory(getApplicationContext());
    }

    static class Factory implements RemoteViewsFactory {
        private final Context ctx;
        /**
         * Starts empty so getCount returns 0 until the first onDataSetChanged has read the cache.
         */
        private JSONArray arr = new JSONArray();

        Factory(Context ctx) { this.ctx = ctx; }

        @Override public void onCreate() {}

        @Override
        public void onDataSetChanged() {
            try {
                // An unparseable cache falls back to an empty array, so the list shows zero rows
                // and the provider's empty view appears.
                arr = new JSONArray(RecApi.prefs(ctx).getString(SyncEngine.WIDGET_KEY, "[]"));
            } catch (Exception e) {
                arr = new JSONArray();
            }
        }

        @Override public void onDestroy() {}
        @Override public int getCount() { return arr.length(); }

        @Override
        public RemoteViews getViewAt(int position) {
            RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_row);
            try {
                JSONObject o = arr.getJSONObject(position);
                rv.setTextViewText(R.id.row_emoji, o.optString("emoji", "🔔"));
                rv.setTextViewText(R.id.row_title, o.optString("title", ""));
                rv.setTextViewText(R.id.row_when, o.optString("when", ""));
                // A color string that Color.parseColor rejects keeps the layout's default text
                // color instead of dropping the row.
                try { rv.setTextColor(R.id.row_when, Color.parseColor(o.optString("color", "#c8f31d"))); }
                catch (Exception ignore) {}

                // These extras are merged into the provider's WIDGET_DONE broadcast template when
                // this row's done button is tapped. WidgetDoneReceiver then reads them under the
                // same names.
                Intent fill = new Intent()
                    .putExtra("rid", o.optString("id", ""))
                    .putExtra("rule", o.optString("rule", "none"))
                    .putExtra("at_local", o.optString("at_local", ""));
                rv.setOnClickFillInIntent(R.id.row_done, fill);
            } catch (Exception ignore) {}
            return rv;
        }

        @Override public RemoteViews getLoadingView() { return null; }
        @Override public int getViewTypeCount() { return 1; }
        @Override public long getItemId(int position) { return position; }
        @Override public boolean hasStableIds() { return true; }
    }
}
