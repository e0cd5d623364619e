/*
 * Posts a reminder notification for a scheduled shoot when an alarm broadcast arrives. onReceive
 * copies the slug, shoot, key and eve extras into showShootReminder. That method checks the studio
 * in StudioStore and finds the cached shoot whose id and rebuilt key both match. It then records
 * the key under "fired" in the store.b preferences and only after that builds the notification.
 * Because the key is written before notificationsAllowed is checked, a recorded key is skipped on
 * later broadcasts while it stays in the map, even if notifications were off the first time. eve
 * selects the "Mañana" wording and the ":eve" key suffix, otherwise "Hoy" and ":day".
 */
package app.garsalio.filmstudio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.studio.ui.FormatUtils;
import app.studio.ui.ShootEntry;
import app.studio.ui.Studio;
import app.studio.ui.StudioStore;
import app.studio.ui.WidgetTheme;
import app.studio.ui.WidgetUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Iterator;

import org.json.JSONObject;

/** Muestra el aviso de un rodaje programado. */
public final class AlarmReceiver extends BroadcastReceiver {
    @Override public final void onReceive(Context context, Intent intent) {
        showShootReminder(
                context,
                intent.getStringExtra("slug"),
                intent.getStringExtra("shoot"),
                intent.getStringExtra("key"),
                intent.getBooleanExtra("eve", false)
        );
    }

    /**
     * Shows nothing unless slug, shoot id and key are all present, the studio is stored, store.isLinked
     * is true for it, and a stored shoot matches both the id and the key.
     */
    public static void showShootReminder(Context context, String slug, String shootId, String key, boolean eve) {
        if (slug == null || shootId == null || key == null) return;
        StudioStore store = new StudioStore(context);
        Studio studio = store.find(slug);
        if (studio == null || !store.isLinked(slug)) return;
        ShootEntry shoot = null;
        for (Object entry : WidgetUtils.parseShoots(store.cache(slug))) {
            ShootEntry item = (ShootEntry) entry;
            // The key is rebuilt as slug:id:date:formattedStart plus ":eve" or ":day", so a shoot
            // whose date or start time changed after the alarm was set no longer matches and is
            // silently skipped.
            String itemKey = slug + ":" + item.id + ":" + item.date + ":" + FormatUtils.formatTime(item.timeStart) + (eve ? ":eve" : ":day");
            if (item.id.equals(shootId) && itemKey.equals(key)) { shoot = item; break; }
        }
        if (shoot == null) return;

        // Cada clave se anota antes de avisar para no repetir el aviso; las de más de cuatro días se descartan.
        long now = System.currentTimeMillis(); JSONObject fired;
        synchronized (store) {
            // Missing or malformed stored JSON starts an empty map instead of aborting the
            // reminder.
            try { fired = new JSONObject(((SharedPreferences) store.b).getString("fired", "{}")); } catch (Exception e) { fired = new JSONObject(); }
            // Returning here leaves the preferences untouched, so a duplicate broadcast for the
            // same key posts nothing.
            if (fired.has(key)) return;
            try {
                fired.put(key, now);
                // Entries older than four days (345,600,000 ms) are dropped; a value that is not a
                // number reads as 0 through optLong and is dropped too, while the key just added
                // always stays.
                Iterator<String> it = fired.keys();
                while (it.hasNext()) if (now - fired.optLong(it.next()) > 4L * 24 * 60 * 60 * 1000) it.remove();
            } catch (Exception ignored) { }
            ((SharedPreferences) store.b).edit().putString("fired", fired.toString()).apply();
        }
        WidgetUtils.createChannels(context);
        String timezone = studio.timezone;
        if (!WidgetUtils.notificationsAllowed(context)) return;
        // lock_details is the switch SettingsActivity shows, read again on every reminder and
        // passed to newNotification as hide.
        boolean hide = context.getApplicationContext().getSharedPreferences("fs_store", Context.MODE_PRIVATE).getBoolean("lock_details", false);
        String hour = FormatUtils.formatTimeRange(shoot.timeStart, "");
        String dayLabel = eve ? "Mañana" : "Hoy";
        // The suffix appears only when the studio zone's offset differs from the device's at this
        // instant; for "America/New_York" the part after the last slash with underscores turned to
        // spaces gives " (hora de New York)". A null or unknown zone id throws and leaves no
        // suffix.
        String zone = ""; try { ZoneId targetZone = ZoneId.of(timezone); Instant instant = Instant.now(); if (!targetZone.getRules().getOffset(instant).equals(ZoneId.systemDefault().getRules().getOffset(instant))) { String place = timezone.contains("/") ? timezone.substring(timezone.lastIndexOf('/') + 1).replace('_', ' ') : timezone; zone = " (hora de " + place + ")"; } } catch (Exception ignored) { zone = ""; }
        // Example: a same-day shoot whose formatted hour is "10:00" gives "Hoy: rodaje a las
        // 10:00"; an empty hour drops the "a las" part.
        String title = dayLabel + ": rodaje" + (hour.isEmpty() ? "" : " a las " + hour) + zone;
        // An empty client falls back to the shoot title.
        String raw = shoot.client.isEmpty() ? shoot.title : shoot.client;
        String trimmedRaw = raw == null ? "" : raw.trim();
        String place = shoot.location == null ? "" : shoot.location.trim();
        // Client or title and location are joined with " · " when both are non-empty; either one
        // alone is used as it is.
        String detail = trimmedRaw.isEmpty() ? place : place.isEmpty() ? trimmedRaw : trimmedRaw + " · " + place;
        if (detail.isEmpty()) detail = "Toca para ver la orden de rodaje";
        // The same id is used to post and is passed with the key to the seen action below.
        int notificationId = WidgetUtils.notificationId(key);
        WidgetTheme channel = WidgetUtils.systemTheme(context, studio);
        NotificationCompat.Builder builder = WidgetUtils.newNotification(context, studio, channel, "rodajes", hide);
        builder.setContentTitle(title);
        builder.setContentText(detail);
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(detail);
        builder.setStyle(style);
        // The studio name is shown as subtext only when store.linked() holds more than one entry.
        builder.setSubText(new StudioStore(context).linked().size() > 1 ? studio.displayName() : null);
        builder.setCategory("event");
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentIntent(WidgetUtils.openPendingIntent(context, studio.slug, "shoot:" + shoot.id, new long[0]));
        // Lock screens that hide private content show this generic text, which names neither
        // client nor place.
        builder.setPublicVersion(WidgetUtils.newTextNotification(context, channel, "rodajes", eve ? "Tienes un rodaje mañana" : "Tienes un rodaje hoy", "Toca para verlo en FilmStudio").build());
        PendingIntent seenIntent = WidgetUtils.seenPendingIntent(context, studio.slug, new long[0], notificationId, key);
        builder.addAction(0, "Marcar como vista", seenIntent);
        WidgetUtils.postNotification(context, NotificationManagerCompat.from(context), notificationId, builder);
    }
}
