/*
 * Background WorkManager job that syncs every linked studio with the server's device sync
 * endpoint. For each studio it refreshes stored studio, user and device details, caches an
 * encrypted copy of the summary, posts notifications for new events grouped by channel, cancels
 * notifications the server lists as seen, and advances a per-studio cursor. enqueueNow starts a
 * one-off run flagged "now"; schedulePeriodic keeps a 15-minute repeating run. A studio gets up to
 * three requests per run while the server reports more data. At the end, widgets and alarms are
 * refreshed and the periodic work is cancelled once no studio is linked.
 */
package app.garsalio.filmstudio;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.studio.ui.HttpResponse;
import app.studio.ui.ItemGroup;
import app.studio.ui.NewPostFilter;
import app.studio.ui.NotificationEvent;
import app.studio.ui.Studio;
import app.studio.ui.StudioHosts;
import app.studio.ui.StudioStore;
import app.studio.ui.WidgetTheme;
import app.studio.ui.WidgetUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncWorker extends Worker {
    public SyncWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    public static void enqueueNow(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // The "now" flag is what doWork later reads to decide whether a failed run may be retried.
        OneTimeWorkRequest oneShot = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setConstraints(constraints)
                .setInputData(new Data.Builder().putBoolean("now", true).build())
                .build();
        // REPLACE makes a new request supersede a pending one-off sync instead of queuing a
        // second.
        WorkManager.getInstance(context).enqueueUniqueWork("fs-sync-now", ExistingWorkPolicy.REPLACE, oneShot);
    }

    public static void schedulePeriodic(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // 15 minutes is the shortest repeat interval WorkManager allows for periodic work.
        PeriodicWorkRequest periodic = new PeriodicWorkRequest.Builder(SyncWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        // KEEP leaves an existing schedule untouched, so calling this repeatedly does not reset
        // the period.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("fs-sync", ExistingPeriodicWorkPolicy.KEEP, periodic);
    }

    /**
     * Cancels the periodic sync once no studio remains active.
     */
    public static void cancelIfUnused(Context context) {
        // doWork calls this after its loop, so a 401 that unlinks the last studio stops the
        // periodic job in the same run.
        if (!new StudioStore(context).linked().isEmpty()) {
            return;
        }
        WorkManager.getInstance(context).cancelUniqueWork("fs-sync");
    }

    @Override
    public final Result doWork() {
        Context context = getApplicationContext();
        // Channels are created before anything is posted, since on Android 8 and later a
        // notification needs its channel to exist.
        WidgetUtils.createChannels(context);
        StudioStore store = new StudioStore(context);
        SharedPreferences prefs = (SharedPreferences) store.b;
        StudioHosts hosts = new StudioHosts();
        ArrayList<Studio> studios = store.linked();
        boolean transientFailure = false;
        for (Studio studio : studios) {
            // state codes: 4 is the starting value and stays in place after a 401, 3 is a
            // transient failure, 2 means the server has more data and 1 means done. Only 2 loops,
            // so a studio whose server says "more" three times in a row stops after three requests
            // and continues on a later run.
            for (int batch = 0; batch < 3; batch++) {
                // When more than one studio is linked, notifications carry the studio name as
                // sub-text so they can be told apart.
                boolean emitOnLock = studios.size() > 1;
                long now = System.currentTimeMillis();
                int state = 4;
                String token = store.token(studio.slug);
                // Without a token the studio is skipped without a request, and nothing is recorded
                // as an attempt or a failure.
                if (token == null) {
                    break;
                }
                long previous = store.lastSync(studio.slug);
                // Math.max turns a negative stored cursor into 0.
                String path = "/api/device/sync?cursor=" + Math.max(0L, prefs.getLong("cursor:" + studio.slug, 0L));
                HttpResponse response = WidgetUtils.request(hosts, studio.slug, "GET", path, token, null);
                // A 401 unlinks the studio and clears its notifications; state stays 4, so the
                // loop ends without counting a transient failure.
                if (response.code == 401) {
                    store.unlink(studio.slug);
                    WidgetUtils.cancelNotificationGroup(context, studio.slug);
                } else if (response.code == 404) {
                    store.recordAttempt(studio.slug, false, "unavailable", now);
                    state = 3;
                } else if (!response.isSuccess()) {
                    store.recordAttempt(studio.slug, false, "offline", now);
                    state = 3;
                } else {
                    // A successful response is expected to carry a JSON object body.
                    JSONObject sync = (JSONObject) response.body;
                    JSONObject server = sync.optJSONObject("studio");
                    JSONObject user = sync.optJSONObject("user");
                    // Each optString falls back to the current value, so a missing key keeps the
                    // stored field. theme is the exception: it becomes "" whenever a user object
                    // arrives without it.
                    if (server != null) {
                        studio.name = server.optString("name", studio.name);
                        studio.accentLight = server.optString("accent_light", studio.accentLight);
                        studio.accentDark = server.optString("accent_dark", studio.accentDark);
                        studio.timezone = server.optString("tz", studio.timezone);
                    }
                    if (user != null) {
                        studio.userName = user.optString("name", studio.userName);
                        studio.role = user.optString("role", studio.role);
                        studio.theme = user.optString("theme", "");
                    }
                    JSONObject device = sync.optJSONObject("device");
                    if (device != null) {
                        studio.deviceId = device.optString("id", studio.deviceId);
                    }
                    // Saved before notifications are built, so displayName and accents used below
                    // reflect the fresh server data.
                    store.save(studio);

                    // Local encrypted copy of the latest summary, studio and user data.
                    JSONObject root = new JSONObject();
                    // With org.json, putting a null studio or user leaves that key out. If a put
                    // throws, the keys added before it are still cached.
                    try {
                        root.put("summary", sync.optJSONObject("summary"));
                        root.put("server_time", sync.optString("server_time"));
                        root.put("studio", server);
                        root.put("user", user);
                    } catch (Exception ignored) {
                    }
                    String encrypted = WidgetUtils.encrypt(root.toString());
                    // When encryption yields null, the previously cached copy is left in place.
                    if (encrypted != null) {
                        prefs.edit().putString("cache:" + studio.slug, encrypted).apply();
                    }
                    JSONArray events = sync.optJSONArray("events");
                    ArrayList<NotificationEvent> alerts = new ArrayList<>();
                    if (events != null) {
                        for (int i = 0; i < events.length(); i++) {
                            JSONObject item = events.optJSONObject(i);
                            // Entries that are not objects, or whose id is missing (default 0) or
                            // negative, are skipped.
                            if (item == null || item.optLong("id", 0) <= 0) {
                                continue;
                            }
                            String group = item.optString("channel", "");
                            // Only these three channel names are notified; events on any other
                            // channel are dropped.
                            if (!group.equals("encargos") && !group.equals("cobros") && !group.equals("entregas")) {
                                continue;
                            }
                            NotificationEvent event = new NotificationEvent();
                            event.id = item.optLong("id");
                            event.channel = group;
                            item.optString("kind", "");
                            // Text is capped at 120 characters for titles, 240 for the body, 120
                            // for the public title and 160 for the public body.
                            event.title = WidgetUtils.truncate(120, item.optString("title", ""));
                            event.body = WidgetUtils.truncate(240, item.optString("body", ""));
                            event.publicTitle = WidgetUtils.truncate(120, item.optString("public_title", "FilmStudio"));
                            event.publicBody = WidgetUtils.truncate(160, item.optString("public_body", ""));
                            String target = item.optString("target", "");
                            // An invalid target becomes "", which later falls back to the
                            // channel's default page.
                            event.target = StudioHosts.isValidOpenTarget(target) ? target : "";
                            event.createdAt = item.optLong("created_at", 0);
                            alerts.add(event);
                        }
                    }
                    // Events matched by the NewPostFilter built from this store and studio are
                    // removed; only the remainder can produce notifications.
                    alerts.removeIf(new NewPostFilter(store, studio));
                    if (!alerts.isEmpty()) {
                        // LinkedHashMap keeps channels in the order their first event arrived, so
                        // groups are posted in that order.
                        LinkedHashMap<String, List<NotificationEvent>> grouped = new LinkedHashMap<>();
                        for (NotificationEvent event : alerts) {
                            grouped.computeIfAbsent(event.channel, mapping -> new ArrayList<>()).add(event);
                        }
                        // stale means the previous sync was more than 6 hours (21,600,000 ms) ago;
                        // a first sync (previous 0) is never stale.
                        boolean stale = previous > 0 && now - previous > 6 * 60 * 60 * 1000L;
                        ArrayList<ItemGroup> groups = new ArrayList<>();
                        for (Map.Entry<String, List<NotificationEvent>> entry : grouped.entrySet()) {
                            List<NotificationEvent> items = entry.getValue();
                            // Example: 4 items is always expanded; 2 items is expanded only when
                            // stale; with 1 item, or 2 to 3 items when not stale, one notification
                            // is posted per event.
                            boolean expanded = items.size() > 3 || (stale && items.size() >= 2);
                            groups.add(new ItemGroup(entry.getKey(), expanded, items));
                        }
                        // If notifications are not allowed, nothing is posted, but the cursor
                        // below still advances, so those events are not fetched again.
                        if (WidgetUtils.notificationsAllowed(context)) {
                            boolean secretContent = context.getApplicationContext()
                                    .getSharedPreferences("fs_store", Context.MODE_PRIVATE)
                                    .getBoolean("lock_details", false);
                            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
                            String company = emitOnLock ? studio.displayName() : null;
                            WidgetTheme notifChannel = WidgetUtils.systemTheme(context, studio);
                            for (ItemGroup traversalGroup : groups) {
                                String name = traversalGroup.title;
                                List<NotificationEvent> items = traversalGroup.items;
                                // The same summary id per studio and channel is used both by the
                                // expanded inbox and by the group summary of individual
                                // notifications, so either replaces the other.
                                int summaryId = WidgetUtils.notificationId(studio.slug, name, "summary");
                                long[] ids = new long[items.size()];
                                for (int i = 0; i < ids.length; i++) {
                                    ids[i] = items.get(i).id;
                                }
                                if (traversalGroup.expanded) {
                                    NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
                                    int lines = 0;
                                    for (NotificationEvent event : items) {
                                        // At most five lines are added: with 8 items, five titles
                                        // are shown and the summary reads "y 3 más".
                                        if (lines++ == 5) {
                                            break;
                                        }
                                        inbox.addLine(event.title);
                                    }
                                    if (items.size() > 5) {
                                        inbox.setSummaryText("y " + (items.size() - 5) + " más");
                                    }
                                    // Channels other than entregas and encargos, which here means
                                    // cobros, open page:inv; the other two open page:pipeline.
                                    String title = WidgetUtils.summaryText(items.size(), name);
                                    NotificationCompat.Builder summary = WidgetUtils.newNotification(context, studio, notifChannel, name, secretContent)
                                            .setContentTitle(title)
                                            .setContentText(items.get(0).title)
                                            .setStyle(inbox)
                                            .setSubText(company)
                                            .setNumber(items.size())
                                            .setGroupSummary(true)
                                            .setContentIntent(WidgetUtils.openPendingIntent(context, studio.slug,
                                                    !name.equals("entregas") && !name.equals("encargos") ? "page:inv" : "page:pipeline", ids))
                                            .setPublicVersion(WidgetUtils.newTextNotification(context, notifChannel, name, title, "Toca para verlos en FilmStudio").build())
                                            .addAction(new NotificationCompat.Action(0, "Marcar como vistos", WidgetUtils.seenPendingIntent(context, studio.slug, ids, summaryId, "")));
                                    WidgetUtils.postNotification(context, manager, summaryId, summary);
                                    // An expanded group is posted only as this single summary, so
                                    // the per-event loop below is skipped.
                                    continue;
                                }
                                for (NotificationEvent event : items) {
                                    // Each event gets its own notification id derived from the
                                    // studio slug and event id, so re-posting the same event
                                    // updates it instead of duplicating it.
                                    int id = WidgetUtils.notificationId(studio.slug, String.valueOf(event.id));
                                    String target = event.target.isEmpty()
                                            ? (!name.equals("entregas") && !name.equals("encargos") ? "page:inv" : "page:pipeline")
                                            : event.target;
                                    // Public content stays generic on the lock screen.
                                    NotificationCompat.Builder single = WidgetUtils.newNotification(context, studio, notifChannel, name, secretContent)
                                            .setContentTitle(event.title)
                                            .setContentText(event.body)
                                            .setStyle(new NotificationCompat.BigTextStyle().bigText(event.body))
                                            .setSubText(company)
                                            .setWhen(event.createdAt > 0 ? event.createdAt * 1000L : System.currentTimeMillis())
                                            .setShowWhen(true)
                                            .setCategory("cobros".equals(name) ? Notification.CATEGORY_STATUS : Notification.CATEGORY_REMINDER)
                                            .setContentIntent(WidgetUtils.openPendingIntent(context, studio.slug, target, new long[]{event.id}))
                                            .setPublicVersion(WidgetUtils.newTextNotification(context, notifChannel, name, event.publicTitle, event.publicBody).build())
                                            .addAction(new NotificationCompat.Action(0, "Marcar como vista", WidgetUtils.seenPendingIntent(context, studio.slug, new long[]{event.id}, id, "")));
                                    WidgetUtils.postNotification(context, manager, id, single);
                                }
                                // A group summary is added only from two items up.
                                // GROUP_ALERT_CHILDREN lets the individual notifications alert
                                // while the summary stays silent.
                                if (items.size() >= 2) {
                                    String summaryTitle = WidgetUtils.summaryText(items.size(), name);
                                    NotificationCompat.Builder summary = WidgetUtils.newNotification(context, studio, notifChannel, name, secretContent)
                                            .setContentTitle(summaryTitle)
                                            .setSubText(company)
                                            .setStyle(new NotificationCompat.InboxStyle().setSummaryText(
                                                    "cobros".equals(name) ? "Cobros" : "rodajes".equals(name) ? "Rodajes" : "encargos".equals(name) ? "Encargos" : "Entregas"))
                                            .setGroupSummary(true)
                                            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                                            .setContentIntent(WidgetUtils.openPendingIntent(context, studio.slug,
                                                    !name.equals("entregas") && !name.equals("encargos") ? "page:inv" : "page:pipeline", ids))
                                            .setPublicVersion(WidgetUtils.newTextNotification(context, notifChannel, name, summaryTitle, "Toca para verlos en FilmStudio").build());
                                    WidgetUtils.postNotification(context, manager, summaryId, summary);
                                }
                            }
                        }
                    }
                    // Notifications for the ids the server lists as seen are removed from this
                    // device.
                    JSONArray seen = sync.optJSONArray("seen");
                    if (seen != null && seen.length() > 0) {
                        long[] ids = new long[seen.length()];
                        for (int i = 0; i < ids.length; i++) {
                            ids[i] = seen.optLong(i);
                        }
                        WidgetUtils.cancelNotifications(context, studio.slug, ids);
                    }
                    // Never move the local cursor backward.
                    prefs.edit().putLong("cursor:" + studio.slug, Math.max(prefs.getLong("cursor:" + studio.slug, 0L), sync.optLong("cursor", 0))).apply();
                    // Success is recorded only after the cursor has been saved.
                    store.recordAttempt(studio.slug, true, "", now);
                    state = sync.optBoolean("more", false) ? 2 : 1;
                }
                if (state == 3) {
                    transientFailure = true;
                }
                // Failures and finished syncs end this studio's batch loop; only state 2 requests
                // the next batch.
                if (state != 2) {
                    break;
                }
            }
        }
        // Widgets and alarms are refreshed once, after all studios are processed.
        WidgetUtils.updateAllWidgets(context);
        WidgetUtils.scheduleAlarms(context);
        cancelIfUnused(context);
        Data input = getInputData();
        // Retry is returned only when a "now" run had a transient failure and has fewer than 3
        // attempts. For example, attempt counts 0 to 2 retry and 3 succeeds. Periodic runs always
        // succeed, because the next period syncs again anyway.
        return !transientFailure || !input.getBoolean("now", false) || getRunAttemptCount() >= 3
                ? Result.success()
                : Result.retry();
    }
}
