/*
 * Holds reminder time constants and decides whether an event at date yields a reminder entry,
 * appending any result to the caller's list.
 */
package app.studio.ui;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;

public abstract class ReminderPlanner {
    public static final LocalTime EVENING_TIME;
    public static final LocalTime MORNING_TIME;
    public static final Duration ONE_HOUR;
    public static final Duration THREE_HOURS;

    /**
     * A past date gives an entry stamped now with false. A future date within three hours and
     * before end gives one stamped date with true. Example: now 10:00, date 12:30, end 13:00 adds
     * at 12:30, while date 13:30 adds nothing.
     */
    public static void addReminder(ArrayList<ReminderEntry> reminders, String slug, String label, boolean pastDue, Instant now, Instant date, Instant end) {
        if (now.isAfter(date)) {
            reminders.add(new ReminderEntry(slug, label, pastDue, now, false));
            return;
        }
        if (Duration.between(now, date).compareTo(THREE_HOURS) > 0 || !date.isBefore(end)) {
            return;
        }
        reminders.add(new ReminderEntry(slug, label, pastDue, date, true));
    }

    static {
        EVENING_TIME = LocalTime.of(20, 0);
        MORNING_TIME = LocalTime.of(8, 0);
        THREE_HOURS = Duration.ofHours(3);
        ONE_HOUR = Duration.ofHours(1);
    }
}
