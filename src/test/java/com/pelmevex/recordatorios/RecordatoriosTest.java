/*
 * Robolectric tests that drive the app end to end. setUp initialises WorkManager with a
 * synchronous executor, starts the in-memory reminders server on a free port, points RecApi at it,
 * and builds MainActivity, whose start already syncs. Plug-ins are called through the bridge's
 * callPlugin, and the main looper is idled so posted work finishes. Results are read back from
 * prefs, from the shadow AlarmManager and NotificationManager, and from the server itself. Tests
 * that stop the server check that failed sends stay queued.
 */
package com.pelmevex.recordatorios;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.work.*;
import androidx.work.testing.*;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import reminders.RemindersServer;

@RunWith(RobolectricTestRunner.class)
public class RecordatoriosTest {
    /**
     * JSONArray accepts this lenient syntax with unquoted keys and single quotes. a and b are
     * active with future next_at; c is done, and its next_at has no time part.
     */
    private static final String THREE = "[{id:a,title:Agua,body:Beber,kind:salud,status:active,rule:daily,"
        + "at_local:'08:00',next_at:'2030-01-01T12:00:00Z'},"
        + "{id:b,kind:arbitral,status:active,next_at:'2030-02-01T12:00:00Z'},{id:c,status:done,next_at:'2030-03-01'}]";
    /**
     * Epoch milliseconds: 2030-01-01T00:00Z is 1893456000000, and adding 12 hours (43200000) gives
     * A. B is 31 days (2678400000) later.
     */
    private static final long A = 1893499200000L, B = 1896177600000L; // next_at of a and b

    private Application app;
    private RemindersServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Android's process start would initialise WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // The server must be up and the property set before the activity's first sync runs.
        startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get(); // its first sync runs
    }

    @After
    public void tearDown() {
        server.stop();
        // Closing the work database lets the next test initialise WorkManager again.
        WorkManagerTestInitHelper.closeWorkDatabase();
    }

    private void startServer() throws Exception {
        // Port 0 lets the OS pick a free port. The seed path is relative to the working directory.
        server = new RemindersServer(0, Files.readString(Paths.get("stubs/reminders/reminders.json")));
        // RecApi reads this property on every request, so calling startServer again on a new port
        // is picked up.
        System.setProperty(RecApi.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.port() + "/");
    }

    private PluginCall call(String plugin, String method, String json) throws Exception {
        PluginCall call = activity.callPlugin(plugin, method, (JSObject) new JSObject().put("json", json));
        // Idling the main looper runs anything the plug-in posted there before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
        return call;
    }

    /** The given field of each entry of a JSON array kept in prefs. */
    private List<String> pluck(String key, String field) throws Exception {
        JSONArray arr = new JSONArray(RecApi.prefs(app).getString(key, "[]"));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) out.add(arr.getJSONObject(i).optString(field));
        return out;
    }

    private JSONObject onServer(String id) throws Exception {
        JSONArray all = new JSONObject(RecApi.request("GET", "reminders", null)).getJSONArray("reminders");
        // The loop has no bound; an id the server lacks ends in a JSONException from
        // getJSONObject.
        for (int i = 0; ; i++) if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
    }

    private static void await(Callable<Boolean> cond) throws Exception {
        // Polls up to 250 times at 20 ms, about 5 s, then asserts once more so a timeout fails the
        // test.
        for (int i = 0; i < 250 && !cond.call(); i++) Thread.sleep(20);
        assertTrue(cond.call());
    }

    private List<Long> alarmTimes() {
        return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream()
            .map(a -> a.getTriggerAtMs()).collect(Collectors.toList());
    }

    private void tapDone(String rid, String rule, String atLocal) {
        // This intent carries no data URI, unlike the one built from a notification.
        app.sendBroadcast(new Intent(app, WidgetDoneReceiver.class).setAction(WidgetDoneReceiver.ACTION)
            .putExtra("rid", rid).putExtra("rule", rule).putExtra("at_local", atLocal));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduleAlarmsSetsActiveAlarmsAndWidgetRowsAndCancelsDropped() throws Exception {
        assertNotNull(call("RecSync", "scheduleAlarms", THREE).getData());
        // Only a and b qualify, so the alarms set by setUp's sync must have been cancelled through
        // the saved id set.
        assertEquals(Set.of(A, B), new HashSet<>(alarmTimes())); // the start's alarms are gone too
        assertEquals(List.of("a", "b"), pluck(SyncEngine.WIDGET_KEY, "id"));
        assertEquals(List.of("❤️", "⚽"), pluck(SyncEngine.WIDGET_KEY, "emoji"));
        assertEquals(List.of("#4da3ff", "#ff5a5a"), pluck(SyncEngine.WIDGET_KEY, "color"));
        assertTrue(pluck(SyncEngine.WIDGET_KEY, "when").get(0).contains("8:00")); // Caracas time

        // Only b's text contains "status:active,next_at", because a has rule between those fields.
        // So b becomes done and only A remains.
        assertNotNull(call("RecSync", "scheduleAlarms", THREE.replace("status:active,next_at", "status:done,next_at")).getData());
        assertEquals(List.of(A), alarmTimes());

        // Input that is not JSON makes scheduleAlarms reject with this message instead of
        // resolving.
        assertEquals("scheduleAlarms fallo", call("RecSync", "scheduleAlarms", "no es json").getErrorMessage());
    }

    @Test
    public void testAlarmIsSetFifteenSecondsAhead() throws Exception {
        long before = System.currentTimeMillis();
        long when = call("RecSync", "testAlarm", null).getData().getLong("when");
        // Allows 15 to 16 seconds after the call started, to absorb the test's own delay.
        assertTrue(when - before >= 15000 && when - before < 16000);
        assertTrue(alarmTimes().contains(when));
    }

    @Test
    public void syncNowCachesServerRemindersLessYoungTombs() throws Exception {
        long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
        // r1's tombstone is a day old and still hides it; r2's is 40 days old and no longer
        // counts, so r2 comes back.
        RecApi.prefs(app).edit().putString("rec_tomb",
            new JSONObject().put("r1", now - day).put("r2", now - 40 * day).toString()).commit();
        assertNotNull(call("RecSync", "syncNow", null).getData());
        assertEquals(List.of("r2", "r3", "r4"), pluck(SyncEngine.CACHE_KEY, "id"));
        assertEquals(List.of("r2", "r3"), pluck(SyncEngine.WIDGET_KEY, "id"));
        assertEquals(2, alarmTimes().size());
    }

    @Test
    public void syncNowRetriesWhileServerIsDownAndKeepsCaches() throws Exception {
        // Holds the cache written by setUp's sync, to compare after the failure.
        String cache = RecApi.prefs(app).getString(SyncEngine.CACHE_KEY, null);
        server.stop();
        // A sentinel widget cache shows that a failed sync leaves it untouched.
        RecApi.prefs(app).edit().putString(SyncEngine.WIDGET_KEY, "[{id:x}]").commit();
        call("RecSync", "syncNow", null);
        List<WorkInfo> runs = WorkManager.getInstance(app).getWorkInfosByTag(SyncWorker.class.getName()).get();
        // A run that is enqueued again after one attempt means the failed sync asked WorkManager
        // to retry.
        assertTrue(runs.stream().anyMatch(w -> w.getState() == WorkInfo.State.ENQUEUED && w.getRunAttemptCount() == 1));
        assertEquals(List.of("x"), pluck(SyncEngine.WIDGET_KEY, "id"));
        assertEquals(cache, RecApi.prefs(app).getString(SyncEngine.CACHE_KEY, null));
    }

    @Test
    public void doneTapIsSentOnceThenSyncs() throws Exception {
        tapDone("r3", "daily", "08:00");
        // A daily done moves r3's next_at one day ahead, to January 2; the request runs off the
        // main thread, so this polls.
        await(() -> "2030-01-02T12:00:00Z".equals(onServer("r3").getString("next_at")));
        tapDone("r3", "daily", "08:00"); // within 30 s: ignored
        // Gives any second send time to reach the server before the check.
        Thread.sleep(300);
        assertEquals("2030-01-02T12:00:00Z", onServer("r3").getString("next_at"));
    }

    @Test
    public void doneTapWhileServerIsDownStaysQueuedForNextSync() throws Exception {
        server.stop();
        tapDone("r2", "none", "");
        // The widget cache drops r2 at once, before any network call.
        assertEquals(List.of("r1", "r3"), pluck(SyncEngine.WIDGET_KEY, "id"));
        // The failed send is left in the queue with its path.
        await(() -> pluck(RecApi.QUEUE_KEY, "path").equals(List.of("reminders/r2/done")));
        startServer();
        // This sync must flush the queued done before it reads the server.
        call("RecSync", "syncNow", null);
        assertEquals("done", onServer("r2").getString("status"));
        assertEquals(List.of(), pluck(RecApi.QUEUE_KEY, "path"));
    }

    @Test
    public void alarmShowsNotificationWhoseDoneActionTakesTheDonePath() throws Exception {
        // With the server down, the Done action's request stays queued where its body can be read.
        server.stop();
        call("RecSync", "scheduleAlarms", THREE);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The earliest scheduled alarm is a's, at A.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Agua", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Beber", n.extras.getString(Notification.EXTRA_TEXT));
        // Sends the Done action's PendingIntent, a broadcast to WidgetDoneReceiver.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The queued body carries rule and at_local taken from the alarm's extras.
        await(() -> pluck(RecApi.QUEUE_KEY, "body").equals(List.of("{\"rule\":\"daily\",\"at_local\":\"08:00\"}")));
        assertEquals(List.of("reminders/a/done"), pluck(RecApi.QUEUE_KEY, "path"));
    }

    @Test
    public void periodicSyncIsOneUniqueJobThatSyncs() throws Exception {
        // A second start calls WorkScheduler.ensure again, which must not add a second job.
        Robolectric.buildActivity(MainActivity.class).setup(); // a second start
        List<WorkInfo> jobs = WorkManager.getInstance(app).getWorkInfosForUniqueWork("rec_sync").get();
        assertEquals(1, jobs.size());
        // Clearing prefs means the widget rows checked below can only come from the periodic run.
        RecApi.prefs(app).edit().clear().commit();
        // Marks the period as elapsed, so the job runs at once on the synchronous executor.
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(jobs.get(0).getId());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("r1", "r2", "r3"), pluck(SyncEngine.WIDGET_KEY, "id"));
    }

    @Test
    public void widgetRefreshRedrawsPlacedWidgetWhoseTapOpensTheApp() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        View view = widgets.getViewFor(widgets.createWidget(RecWidgetProvider.class, R.layout.widget_recordatorios));
        new AppWidgetHostView(app).addView(view); // the launcher's host, which binds the list's adapter
        assertNotNull(call("RecWidget", "refresh", null).getData());
        // The refresh must have bound the list's adapter on the placed widget.
        assertNotNull(((ListView) view.findViewById(R.id.widget_list)).getAdapter());
        // Tapping the widget must start MainActivity.
        view.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetRowsComeFromTheWidgetCache() throws Exception {
        // Fills the widget cache with a and b.
        call("RecSync", "scheduleAlarms", THREE);
        RemoteViewsService.RemoteViewsFactory rows =
            Robolectric.setupService(RecWidgetService.class).onGetViewFactory(new Intent());
        rows.onDataSetChanged();
        assertEquals(2, rows.getCount());
        RemoteViews rv = rows.getViewAt(0);
        View row = rv.apply(app, null);
        assertEquals("❤️ Agua " + pluck(SyncEngine.WIDGET_KEY, "when").get(0),
            ((TextView) row.findViewById(R.id.row_emoji)).getText() + " "
            + ((TextView) row.findViewById(R.id.row_title)).getText() + " "
            + ((TextView) row.findViewById(R.id.row_when)).getText());
        // The last action is row_done's click response; the launcher merges its fill-in into the template.
        List<?> actions = ReflectionHelpers.getField(rv, "mActions");
        Intent fill = ReflectionHelpers.getField(
            ReflectionHelpers.getField(actions.get(actions.size() - 1), "mResponse"), "mFillIntent");
        assertEquals("a daily 08:00", fill.getStringExtra("rid") + " " + fill.getStringExtra("rule") + " "
            + fill.getStringExtra("at_local"));

        // A malformed cache gives zero rows instead of an exception.
        RecApi.prefs(app).edit().putString(SyncEngine.WIDGET_KEY, "{roto").commit();
        rows.onDataSetChanged();
        assertEquals(0, rows.getCount());
    }
}
