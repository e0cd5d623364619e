/*
 * Runs SyncWorker against the test server and checks what one sync leaves behind: the cached
 * summary, the studio name and status, the event cursor, posted notifications, alarms and widget
 * views. A channel's events collapse into one summary notification past a threshold, seen events
 * are cancelled, paging stops after three requests, and failures set a status. A rejected token
 * unlinks the studio and cancels the periodic work. run builds the worker directly with a
 * synchronous executor, so doWork returns its Result without WorkManager.
 */
package app.garsalio.filmstudio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.studio.ui.StudioHosts;
import app.studio.ui.StudioStore;
import app.studio.ui.WidgetUtils;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class SyncWorkerTest extends AppTestBase {
    private NotificationManager nm;
    private StudioStore store;
    private SharedPreferences prefs;

    /**
     * Grants the notification permission so posting is allowed, and reads the store's b as its
     * SharedPreferences.
     */
    @Before
    public void allowNotifications() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        nm = context.getSystemService(NotificationManager.class);
        store = new StudioStore(context);
        prefs = (SharedPreferences) store.b;
    }

    /**
     * now goes in as input data and attempt sets the run attempt count; the failure cases pass
     * both.
     */
    private Result run(boolean now, int attempt) {
        return TestWorkerBuilder.from(context, SyncWorker.class, new SynchronousExecutor())
                .setInputData(new Data.Builder().putBoolean("now", now).build())
                .setRunAttemptCount(attempt).build().doWork();
    }

    /**
     * Looks a notification up by the id that WidgetUtils derives from the parts, either slug and
     * event id or slug, channel and summary.
     */
    private Notification posted(String... parts) {
        return shadowOf(nm).getNotification(WidgetUtils.notificationId(parts));
    }

    private int count() {
        return shadowOf(nm).getAllNotifications().size();
    }

    @Test
    public void syncStoresTheCacheAndPostsTwoEvents() throws Exception {
        Host.linkStudio(context, "demo", "Demo");
        server.studio("demo").name = "Demo Films";
        server.setSummary("demo", "{\"shoots\":[{\"id\":\"s1\",\"date\":\"" + LocalDate.now().plusDays(2) + "\",\"time_start\":\"10:00\"}]}");
        server.addEvent("demo", "encargos", "Boda García", "Nuevo encargo", "");
        server.addEvent("demo", "encargos", "Anuncio Kiwi", "Otro encargo", "");
        int widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(ShootsWidget.class, R.layout.widget_message);

        // enqueueNow creates the unique work fs-sync-now; marking its constraints met lets the
        // test driver run it, so it has already succeeded by the next check.
        SyncWorker.enqueueNow(context);
        WorkManager wm = WorkManager.getInstance(context);
        WorkInfo work = wm.getWorkInfosForUniqueWork("fs-sync-now").get().get(0);
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());

        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(work.getId()).get().getState());
        assertEquals("s1", store.cache("demo").getJSONObject("summary").getJSONArray("shoots").getJSONObject(0).getString("id"));
        assertEquals("Demo Films", store.find("demo").name);
        assertEquals("", store.status("demo"));
        // The cursor is 2 after two events, just as it is 60 after three pages in the paging test.
        assertEquals(2, prefs.getLong("cursor:demo", 0));
        // Three notifications: the two events plus the summary of the encargos group.
        assertEquals(3, count());
        Notification first = posted("demo", "1");
        assertEquals("Boda García", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Marcar como vista", first.actions[0].title);
        assertNull(first.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        assertEquals(Notification.VISIBILITY_PUBLIC, first.visibility);
        // The post time is a whole second and lies within a minute of now.
        assertTrue(first.when % 1000 == 0 && Math.abs(first.when - System.currentTimeMillis()) < 60_000);
        assertEquals(Notification.GROUP_ALERT_CHILDREN, posted("demo", "encargos", "summary").getGroupAlertBehavior());
        assertFalse(shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertNotNull(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget).findViewById(R.id.w_list));
    }

    @Test
    public void aChannelCollapsesAtFourEventsOrTwoAfterSixHours() {
        Host.linkStudio(context, "demo", "Demo");
        Host.linkStudio(context, "otro", "Otro");
        // With two studios linked and lock_details set, the summary carries the studio name as
        // subtext and private visibility.
        prefs.edit().putBoolean("lock_details", true).commit();
        for (int i = 1; i <= 4; i++) server.addEvent("demo", "encargos", "E" + i, "", "");
        server.addEvent("demo", "cobros", "C5", "", "");
        server.addEvent("demo", "cobros", "C6", "", "javascript:x");
        server.addEvent("demo", "rodajes", "R7", "", "");
        // Four encargos events reach the collapse threshold and show as one summary with four
        // lines.
        assertEquals(Result.success(), run(false, 0));

        assertEquals(4, count());
        Notification enc = posted("demo", "encargos", "summary");
        assertEquals(4, enc.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        assertEquals("Marcar como vistos", enc.actions[0].title);
        assertEquals("Demo", enc.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(Notification.VISIBILITY_PRIVATE, enc.visibility);
        Notification cobro = posted("demo", "6");
        // Event 6 carries a javascript: link, but its notification opens page:inv.
        assertEquals("page:inv", shadowOf(cobro.contentIntent).getSavedIntent().getStringExtra("app.example.filmstudio.OPEN"));
        assertNotNull(cobro.publicVersion);
        assertNotNull(posted("demo", "cobros", "summary"));

        // Backdating the last attempt by seven hours puts the next sync past six hours, where two
        // events of a channel already collapse.
        store.recordAttempt("demo", true, "", System.currentTimeMillis() - 7 * 3600_000L);
        server.addEvent("demo", "entregas", "D8", "", "");
        server.addEvent("demo", "entregas", "D9", "", "");
        for (int i = 10; i <= 15; i++) server.addEvent("demo", "encargos", "E" + i, "", "");
        run(false, 0);
        assertEquals(5, count());
        enc = posted("demo", "encargos", "summary");
        assertEquals(5, enc.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        // The summary shows five lines and folds the rest into its summary text.
        assertEquals("y 1 más", enc.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
    }

    @Test
    public void eachEventIsPostedOnceAndSeenOnesAreCancelled() throws Exception {
        String token = Host.linkStudio(context, "demo", "Demo");
        server.addEvent("demo", "encargos", "Encargo", "", "");
        server.addEvent("demo", "cobros", "Cobro", "", "");
        run(false, 0);
        assertEquals(2, count());
        // Event 2 is dismissed on the device and event 1 is marked seen on the server; resetting
        // the cursor to 0 makes the next sync read both again, yet nothing stays posted.
        nm.cancel(WidgetUtils.notificationId("demo", "2"));
        WidgetUtils.request(new StudioHosts(), "demo", "POST", "/api/device/seen", token, new JSONObject("{\"ids\":[1]}"));
        prefs.edit().putLong("cursor:demo", 0).commit();
        run(false, 0);
        assertEquals(0, count());
    }

    @Test
    public void asksAgainWhileMoreAtMostThreeTimes() {
        Host.linkStudio(context, "demo", "Demo");
        // With 65 events the worker asks three times and stops with the cursor at 60.
        for (int i = 0; i < 65; i++) server.addEvent("demo", "rodajes", "R", "", "");
        run(false, 0);
        assertEquals(3, server.requests().size());
        assertEquals(60, prefs.getLong("cursor:demo", 0));
    }

    @Test
    public void failuresSetTheStatusAnd401Unlinks() throws Exception {
        Host.linkStudio(context, "demo", "Demo");
        server.addEvent("demo", "encargos", "Encargo", "", "");
        SyncWorker.schedulePeriodic(context);
        // A 404 on a now run at attempt 2 returns retry and marks the studio unavailable; a 503 on
        // a normal run still succeeds but marks it offline.
        server.failNext(404, 1);
        assertEquals(Result.retry(), run(true, 2));
        assertEquals("unavailable", store.status("demo"));
        server.failNext(503, 1);
        assertEquals(Result.success(), run(false, 0));
        assertEquals("offline", store.status("demo"));
        // Two failures with code 0 on a now run at attempt 3 still end in success, and the next
        // run posts the single event.
        server.failNext(0, 2);
        assertEquals(Result.success(), run(true, 3));
        run(false, 0);
        assertEquals(1, count());

        // An encrypted token the server does not know unlinks the studio, clears its cache and
        // notifications and cancels the periodic fs-sync work.
        prefs.edit().putString("token:demo", WidgetUtils.encrypt("gone")).commit();
        assertEquals(Result.success(), run(true, 0));
        assertEquals("unlinked", store.status("demo"));
        assertFalse(store.isLinked("demo"));
        assertNull(store.cache("demo"));
        assertEquals(0, count());
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(context).getWorkInfosForUniqueWork("fs-sync").get().get(0).getState());
    }
}
