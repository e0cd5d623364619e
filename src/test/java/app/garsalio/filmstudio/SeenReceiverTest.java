package app.garsalio.filmstudio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.studio.ui.WidgetUtils;

import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class SeenReceiverTest extends AppTestBase {
    private NotificationManager nm;

    @Before
    public void notificationManager() {
        nm = context.getSystemService(NotificationManager.class);
    }

    private void post(int id) {
        // Only the id matters here; channel and icon just make the notification postable.
        nm.notify(id, new Notification.Builder(context, "encargos").setSmallIcon(R.drawable.ic_stat_film).build());
    }

    private List<WorkInfo> enqueued() throws Exception {
        // WorkManager tags every request with its worker's class name, so this finds all enqueued
        // seen work.
        return WorkManager.getInstance(context).getWorkInfosByTag(SeenReceiver.Work.class.getName()).get();
    }

    private Result work(Data input, int attempt) {
        return TestWorkerBuilder.from(context, SeenReceiver.Work.class, new SynchronousExecutor())
                .setInputData(input).setRunAttemptCount(attempt).build().doWork();
    }

    private static Data input(String slug, long... ids) {
        return new Data.Builder().putString("slug", slug).putLongArray("ids", ids).build();
    }

    @Test
    public void seenTapCancelsItsNotificationsAndReportsTheIds() throws Exception {
        Host.linkStudio(context, "demo", "Demo");
        // The summary's id is derived from slug, channel and "summary"; per-item ids from slug and
        // item id.
        int nid = WidgetUtils.notificationId("demo", "encargos", "summary");
        post(nid);
        post(WidgetUtils.notificationId("demo", "2"));
        post(WidgetUtils.notificationId("demo", "9"));

        WidgetUtils.seenPendingIntent(context, "demo", new long[] {1, 2}, nid, "").send();
        shadowOf(Looper.getMainLooper()).idle();
        WorkInfo work = enqueued().get(0);
        // The work waits on constraints; marking them met runs it synchronously on this thread.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());

        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfoById(work.getId()).get().getState());
        assertEquals(Set.of(1L, 2L), server.seenIds("demo"));
        // The summary and item 2 were cancelled; item 9, not among the reported ids, is left.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertNotNull(shadowOf(nm).getNotification(WidgetUtils.notificationId("demo", "9")));
    }

    @Test
    public void badSlugOrNoIdsEnqueueNothingButCancelTheTappedOne() throws Exception {
        String[] slugs = {"Demo!", "demo"};
        // An invalid slug "Demo!" and an empty id list: neither enqueues work, yet the tapped
        // notification 7 is still cancelled.
        long[][] ids = {{1}, {}};
        for (int i = 0; i < slugs.length; i++) {
            post(7);
            WidgetUtils.seenPendingIntent(context, slugs[i], ids[i], 7, "").send();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(slugs[i], shadowOf(nm).getNotification(7));
        }
        post(7);
        // A broadcast with any other action is ignored entirely: notification 7 stays and nothing
        // is queued.
        new SeenReceiver().onReceive(context, new Intent(context, SeenReceiver.class)
                .setAction("app.example.filmstudio.OTHER").putExtra("slug", "demo").putExtra("ids", new long[] {1}).putExtra("nid", 7));
        assertNotNull(shadowOf(nm).getNotification(7));
        assertTrue(enqueued().isEmpty());
    }

    @Test
    public void noReplyTooManyAnd5xxRetryUntilTheFifthAttempt() {
        Host.linkStudio(context, "demo", "Demo");
        // Each pair is the status the server fails with (0 being no reply) and the run-attempt
        // count: 0 and 429 retry, 503 retries at attempt 4 but ends as success at attempt 5, and
        // 400 ends at once.
        int[][] cases = {{0, 0}, {429, 0}, {503, 4}, {503, 5}, {400, 0}};
        Result[] expected = {Result.retry(), Result.retry(), Result.retry(), Result.success(), Result.success()};
        for (int i = 0; i < cases.length; i++) {
            server.failNext(cases[i][0], 1);
            assertEquals("status " + cases[i][0], expected[i], work(input("demo", 3), cases[i][1]));
        }
        // Every case makes exactly one request, retries included.
        assertEquals(cases.length, server.requests().size());
    }

    @Test
    public void noStoredTokenOrNoInputEndsWithoutARequest() {
        server.addStudio("demo", "Demo");
        // The studio exists on the server but was never linked on the phone, so with no token the
        // work succeeds without a request; empty input likewise.
        assertEquals(Result.success(), work(input("demo", 3), 0));
        assertEquals(Result.success(), work(Data.EMPTY, 0));
        assertTrue(server.requests().isEmpty());
    }
}
