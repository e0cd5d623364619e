/*
 * Tests shoot reminders: plan() caches a sync summary with one shoot and calls
 * WidgetUtils.scheduleAlarms, which sets an eve alarm at 20:00 the day before and a day alarm at
 * 08:00 on the day, each keyed slug:shoot:date:time:kind. AlarmReceiver shows the notification
 * when an alarm fires. Every test runs in a zone chosen so local time is 09:xx, which fixes which
 * reminder times are past, and the machine's default zone is restored after each test because it
 * is JVM-wide.
 */
package app.garsalio.filmstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import app.studio.ui.Studio;
import app.studio.ui.StudioStore;
import app.studio.ui.WidgetUtils;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class ShootReminderTest extends AppTestBase {
    private final TimeZone machineZone = TimeZone.getDefault();
    private ZoneId zone;
    private LocalDate today;

    /** Device and studio share a zone where it is now 09:xx: 08:00 has just passed, 20:00 is ahead. */
    @Before
    public void nineOClockZone() {
        // An offset that makes the local hour 9, kept within -12..+11: at 14:xx UTC, 9-14+12=7,
        // floorMod gives 7, minus 12 is -5, so GMT-05:00; at 02:xx UTC, 19-12 gives GMT+07:00.
        int hours = Math.floorMod(9 - ZonedDateTime.now(ZoneId.of("UTC")).getHour() + 12, 24) - 12;
        // %+03d writes the sign and two digits, so -5 becomes "GMT-05:00".
        zone = ZoneId.of(String.format("GMT%+03d:00", hours));
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        today = LocalDate.now(zone);
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Host.linkStudio(context, "demo", "Demo Films");
        Studio studio = new StudioStore(context).find("demo");
        // Device and studio zones are made to agree so times compare the same either way.
        studio.timezone = zone.getId();
        new StudioStore(context).save(studio);
    }

    @After
    public void machineZone() {
        TimeZone.setDefault(machineZone);
    }

    @Test
    public void plansEveAndDayAlarmsAndTheEveOneShowsItsNotification() {
        // With exact alarms allowed the eve alarm gets WINDOW_EXACT; the next test disallows them
        // and gets a heuristic window.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The start time carries seconds, yet the key below uses "10:00", so seconds are dropped.
        plan(today.plusDays(1), "10:00:00", "confirmed");

        TreeMap<String, ScheduledAlarm> alarms = alarms();
        String key = "demo:s1:" + today.plusDays(1) + ":10:00";
        // The TreeMap sorts keys, so ":day" comes before ":eve".
        assertEquals(List.of(key + ":day", key + ":eve"), List.copyOf(alarms.keySet()));
        assertEquals(at(today, 20, 0), alarms.get(key + ":eve").triggerAtTime);
        assertEquals(at(today.plusDays(1), 8, 0), alarms.get(key + ":day").triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.get(key + ":eve").getWindowLengthMs());

        shadowOf(context.getSystemService(AlarmManager.class)).fireAlarm(alarms.get(key + ":eve"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("rodajes", n.getChannelId());
        assertEquals("Mañana: rodaje a las 10:00", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lucía · Plató 2", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Tienes un rodaje mañana", n.publicVersion.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Marcar como vista", n.actions[0].title.toString());
        // Tapping the notification opens the shoot through the OPEN extra "shoot:s1".
        assertEquals("shoot:s1", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("app.example.filmstudio.OPEN"));
    }

    @Test
    public void earlyStartMovedCancelledAndJustPassedReminders() {
        LocalDate tomorrow = today.plusDays(1);
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        plan(tomorrow, "08:30", "confirmed");
        ScheduledAlarm early = alarms().get("demo:s1:" + tomorrow + ":08:30:day");
        // For an 08:30 start the day alarm is set at 07:30 instead of 08:00.
        assertEquals(at(tomorrow, 7, 30), early.triggerAtTime);
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, early.getWindowLengthMs());

        // Moved: new keys, the old alarms are cancelled.
        plan(tomorrow, "09:30", "confirmed");
        assertEquals(List.of("demo:s1:" + tomorrow + ":09:30:day", "demo:s1:" + tomorrow + ":09:30:eve"),
                List.copyOf(alarms().keySet()));

        for (String status : new String[] {"cancelled", "done"}) {
            // Re-planned as confirmed first, so the status change has alarms to cancel.
            plan(tomorrow, "09:30", "confirmed");
            plan(tomorrow, "09:30", status);
            assertTrue(status, alarms().isEmpty());
        }

        // Today at 11:00: 08:00 passed an hour or so ago, so it is shown at once; the eve (13 h ago) is not.
        plan(today, "11:00", "confirmed");
        // Both reminder times for today are past, so no alarm is set.
        assertTrue(alarms().isEmpty());
        assertEquals(1, notifications().size());
        assertEquals("Hoy: rodaje a las 11:00", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));

        // Today at 09:00: 08:00 passed, but so did the start (the end point): nothing.
        plan(today, "09:00", "confirmed");
        assertTrue(alarms().isEmpty());
        // The count stays at one: no new notification for the 09:00 shoot.
        assertEquals(1, notifications().size());
    }

    @Test
    public void receiverShowsAKeyOnceAndOnlyForAMatchingShoot() {
        String date = today.plusDays(1).toString();
        plan(today.plusDays(1), "10:00", "confirmed");
        String key = "demo:s1:" + date + ":10:00:eve";
        // Wrong id, time, date; no eve flag (a day key); no key; no slug.
        Intent[] wrong = {alarmIntent("s2", key), alarmIntent("s1", key.replace("10:00", "11:00")),
                alarmIntent("s1", key.replace(date, today.toString())), alarmIntent("s1", key),
                alarmIntent("s1", null), alarmIntent("s1", key)};
        // Without the eve flag the intent reads as a day alarm and no longer matches the eve key.
        wrong[3].removeExtra("eve");
        wrong[5].removeExtra("slug");
        // Each mismatching intent is ignored.
        for (Intent intent : wrong) new AlarmReceiver().onReceive(context, intent);
        assertEquals(0, notifications().size());

        new AlarmReceiver().onReceive(context, alarmIntent("s1", key));
        assertEquals(1, notifications().size());
        // Dismissed, then the same key again: not shown a second time.
        context.getSystemService(NotificationManager.class).cancelAll();
        // The receiver remembers keys it has shown, so a dismissed reminder is not posted again.
        new AlarmReceiver().onReceive(context, alarmIntent("s1", key));
        assertEquals(0, notifications().size());
    }

    private Intent alarmIntent(String shoot, String key) {
        return new Intent(context, AlarmReceiver.class).putExtra("slug", "demo").putExtra("shoot", shoot)
                .putExtra("key", key).putExtra("eve", true);
    }

    /** A sync's cached summary with one shoot, then the planning that follows each sync. */
    private void plan(LocalDate date, String time, String status) {
        // Status feeds the planning: "confirmed" sets alarms, while "cancelled" and "done" clear
        // them.
        Host.cache(context, "demo", "{\"shoots\":[{\"id\":\"s1\",\"date\":\"" + date + "\",\"time_start\":\"" + time
                + "\",\"title\":\"Anuncio\",\"client\":\"Lucía\",\"location\":\"Plató 2\",\"status\":\"" + status + "\"}]}");
        WidgetUtils.scheduleAlarms(context);
    }

    private long at(LocalDate date, int hour, int minute) {
        // Expected trigger times are computed in the test zone, matching the studio's.
        return ZonedDateTime.of(date, LocalTime.of(hour, minute), zone).toInstant().toEpochMilli();
    }

    private TreeMap<String, ScheduledAlarm> alarms() {
        TreeMap<String, ScheduledAlarm> byKey = new TreeMap<>();
        for (ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms are indexed by the "key" extra of the intent inside their PendingIntent.
            byKey.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra("key"), alarm);
        }
        return byKey;
    }

    private List<Notification> notifications() {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }
}
