/*
 * Sends system broadcasts to SystemReceiver and checks what it sets up. With a linked studio, each
 * listed action enqueues a new fs-sync-now run, and boot also creates the four channels, enqueues
 * fs-sync, schedules two alarms and redraws the widget. With no linked studio it does nothing.
 * Package replacement and boot also finish app tasks, chosen by each task's top package and, on
 * replacement, by the task recorded at launch with its install time.
 */
package app.garsalio.filmstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppTask;

public class SystemReceiverTest extends AppTestBase {
    /**
     * Each action the receiver must answer; each one is sent through the normal broadcast path.
     */
    private static final String[] ACTIONS = {Intent.ACTION_LOCALE_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED, Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_MY_PACKAGE_REPLACED};

    @Test
    public void bootWithALinkedStudioSetsEverythingUpAgain() throws Exception {
        int widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(ShootsWidget.class, R.layout.widget_list);
        Host.linkStudio(context, "demo", "Demo Films");
        // A shoot three days ahead gives the list widget something to draw.
        Host.cache(context, "demo", "{\"shoots\":[{\"id\":\"s1\",\"date\":\"" + LocalDate.now().plusDays(3)
                + "\",\"time_start\":\"10:00\",\"title\":\"Anuncio\",\"status\":\"confirmed\"}]}");

        broadcast(Intent.ACTION_BOOT_COMPLETED);

        TreeSet<String> channels = new TreeSet<>();
        for (NotificationChannel channel : context.getSystemService(NotificationManager.class).getNotificationChannels()) {
            channels.add(channel.getId());
        }
        assertEquals(new TreeSet<>(List.of("encargos", "cobros", "rodajes", "entregas")), channels);
        assertEquals(WorkInfo.State.ENQUEUED, work("fs-sync-now").get(0).getState());
        assertEquals(WorkInfo.State.ENQUEUED, work("fs-sync").get(0).getState());
        assertEquals(2, shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        TextView title = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget).findViewById(R.id.w_title);
        // The widget title is the studio name given at link time.
        assertEquals("Demo Films", title.getText().toString());
    }

    @Test
    public void everyActionRefreshesOnlyWithALinkedStudio() throws Exception {
        for (String action : ACTIONS) broadcast(action);
        assertTrue(context.getSystemService(NotificationManager.class).getNotificationChannels().isEmpty());
        assertTrue(work("fs-sync-now").isEmpty());
        assertTrue(work("fs-sync").isEmpty());

        Host.linkStudio(context, "demo", "Demo Films");
        // An intent without an action starts no work, even with a studio linked.
        new SystemReceiver().onReceive(context, new Intent());
        assertTrue(work("fs-sync-now").isEmpty());
        for (String action : ACTIONS) {
            // Each action must enqueue a new fs-sync-now run, so the id after the broadcast
            // differs from the one before, which is null on the first pass.
            Object before = work("fs-sync-now").isEmpty() ? null : work("fs-sync-now").get(0).getId();
            broadcast(action);
            assertNotEquals(action, before, work("fs-sync-now").get(0).getId());
        }
    }

    @Test
    public void updateKeepsThisInstallationsTasksAndBootKeepsBrowserTasks() {
        // The launch below records its task under this update time; raising the time later makes
        // that record belong to an earlier installation.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).lastUpdateTime = 1000;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, FilmActivity.class.getName());
        int recorded = Robolectric.buildActivity(FilmActivity.class, launcher).setup().get().getTaskId();
        String app = context.getPackageName();

        // Recorded; the app on top; another app on top; nothing known on top.
        List<ActivityManager.AppTask> tasks = tasks(recorded, "com.other", 71, app, 72, "com.other", 73, null);
        // The recorded task survives even with another app on top, as does a task topped by this
        // app; tasks topped by another app or by nothing are finished.
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(List.of(false, false, true, true), finished(tasks));

        // Recorded by an earlier installation.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(app).lastUpdateTime = 2000;
        tasks = tasks(recorded, "com.other", 71, app);
        // Once the update time has moved on, the recorded task is finished too, while the task
        // topped by this app is kept.
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertEquals(List.of(true, false), finished(tasks));

        tasks = tasks(81, app, 82, "org.mozilla.firefox", 83, "com.other", 84, null);
        // On boot only the task topped by an unknown other app is finished; tasks with this app, a
        // browser or nothing on top are kept.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(List.of(false, false, true, false), finished(tasks));
    }

    /** App tasks as pairs of task id and top package. */
    private List<ActivityManager.AppTask> tasks(Object... idAndTop) {
        // Arguments come as pairs of an Integer task id and a package name or null; each pair
        // becomes one AppTask given to the shadow ActivityManager.
        List<ActivityManager.AppTask> tasks = new ArrayList<>();
        for (int i = 0; i < idAndTop.length; i += 2) {
            ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
            info.taskId = (Integer) idAndTop[i];
            // A null top leaves topActivity null, which is the case where nothing is known on top.
            info.topActivity = idAndTop[i + 1] == null ? null : new ComponentName((String) idAndTop[i + 1], "Top");
            ActivityManager.AppTask task = ShadowAppTask.newInstance();
            shadowOf(task).setTaskInfo(info);
            tasks.add(task);
        }
        shadowOf(context.getSystemService(ActivityManager.class)).setAppTasks(tasks);
        return tasks;
    }

    private List<Boolean> finished(List<ActivityManager.AppTask> tasks) {
        List<Boolean> finished = new ArrayList<>();
        for (ActivityManager.AppTask task : tasks) finished.add(shadowOf(task).isFinishedAndRemoved());
        return finished;
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<WorkInfo> work(String name) throws Exception {
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get();
    }
}
