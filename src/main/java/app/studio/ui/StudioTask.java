/*
 * Runs UI follow-ups after background work, with kind choosing the screen and the meaning of
 * first, second and flag. Kind 0 shows the linking result on LinkActivity, and kind 1 saves a
 * linked studio as current and opens the film screen. Kind 2 removes or unlinks a studio on
 * SettingsActivity and then refreshes alarms, widgets and sync. Any other kind, 3 from the second
 * constructor, finishes a studio lookup on StudioActivity. Each case casts activity, first and
 * second to the types it expects, so a mismatched kind fails with ClassCastException.
 */
package app.studio.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.garsalio.filmstudio.LinkActivity;
import app.garsalio.filmstudio.R;
import app.garsalio.filmstudio.SettingsActivity;
import app.garsalio.filmstudio.StudioActivity;
import app.garsalio.filmstudio.SyncWorker;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StudioTask implements Runnable {
    public final int kind;
    public final Activity activity;
    public final boolean flag;
    public final Object first;
    public final Object second;

    public StudioTask(Activity activity, boolean flag, Object first, Object second, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.flag = flag;
        this.first = first;
        this.second = second;
    }

    /**
     * Builds a kind-3 task; the argument order differs, with slug becoming first and the response
     * second.
     */
    public StudioTask(StudioActivity activity, HttpResponse second, String slug, boolean flag) {
        this(activity, flag, slug, second, 3);
    }

    @Override
    public final void run() {
        StudioTask task = this;
        // Starts as 0 (View.VISIBLE) and becomes 8 (View.GONE) in kind 0 when the notification box
        // should hide.
        int i = 0;
        switch (task.kind) {
            case 0:
                LinkActivity linkActivity = (LinkActivity) task.activity;
                boolean z = task.flag;
                Button button = (Button) task.first;
                HttpResponse httpResponse = (HttpResponse) task.second;
                int i3 = LinkActivity.NO_FLAGS;
                // flag marks a successful link. Notification channels are created, periodic sync
                // is scheduled and one sync is queued now, and then the screen switches steps.
                if (z) {
                    WidgetUtils.createChannels(linkActivity);
                    SyncWorker.schedulePeriodic(linkActivity);
                    SyncWorker.enqueueNow(linkActivity);
                    // May be null. The title then drops the owner name and the text uses the raw
                    // slug; the title also drops the name when userName is empty, and otherwise
                    // keeps only the part before the first space.
                    Studio findStudio = new StudioStore(linkActivity).find(linkActivity.slug);
                    // 8 is View.GONE and 0 is View.VISIBLE, so step 1 hides and step 2 shows.
                    linkActivity.findViewById(R.id.link_step1).setVisibility(8);
                    linkActivity.findViewById(R.id.link_step2).setVisibility(0);
                    ((TextView) linkActivity.findViewById(R.id.link_done_title)).setText((findStudio == null || findStudio.userName.isEmpty()) ? "Listo." : "Listo, " + findStudio.userName.split(" ")[0] + ".");
                    ((TextView) linkActivity.findViewById(R.id.link_done_text)).setText("Este móvil ya muestra los widgets y avisos de " + (findStudio == null ? linkActivity.slug : findStudio.displayName()) + ". Puedes quitarlo cuando quieras en Ajustes → Móviles vinculados.");
                    Button button2 = (Button) linkActivity.findViewById(R.id.link_allow);
                    // Before API 33 notifications need no runtime permission, so the box asking
                    // for it is hidden there, and also whenever the permission is already granted
                    // (0 is PERMISSION_GRANTED).
                    boolean z2 = Build.VERSION.SDK_INT < 33 || linkActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0;
                    View findViewById = linkActivity.findViewById(R.id.link_notif_box);
                    if (z2) {
                        i = 8;
                    }
                    findViewById.setVisibility(i);
                    // The allow and back buttons get LinkActivityClickListener kinds 2 and 3, and
                    // WidgetUtils fills the link_widgets area with widget buttons and applies the
                    // view theme to it.
                    button2.setOnClickListener(new LinkActivityClickListener(linkActivity, 2));
                    linkActivity.findViewById(R.id.link_back).setOnClickListener(new LinkActivityClickListener(linkActivity, 3));
                    WidgetUtils.addWidgetButtons(linkActivity, linkActivity.findViewById(R.id.link_widgets));
                    WidgetUtils.applyViewTheme(linkActivity, linkActivity.findViewById(R.id.link_widgets));
                } else {
                    button.setEnabled(true);
                    button.setText(R.string.link_retry);
                    TextView textView = (TextView) linkActivity.findViewById(R.id.link_error);
                    textView.setVisibility(0);
                    // Code 0 is treated as no connection. Any other code shows the body's message
                    // field when it is non-empty, and otherwise the default text.
                    if (httpResponse.code == 0) {
                        textView.setText("Sin conexión con FilmStudio. Comprueba tu red e inténtalo otra vez.");
                    } else {
                        String str2 = "No se ha podido activar. Vuelve a pulsar «Activar» en FilmStudio.";
                        JSONObject jSONObject = (JSONObject) httpResponse.body;
                        String optString = jSONObject == null ? str2 : jSONObject.optString("message", "");
                        if (!optString.isEmpty()) {
                            str2 = optString;
                        }
                        textView.setText(str2);
                    }
                    // Announced so screen readers report the error without focus moving to it.
                    textView.announceForAccessibility(textView.getText());
                }
                return;
            case 1:
                LinkActivity linkActivity2 = (LinkActivity) task.activity;
                boolean z3 = task.flag;
                String str3 = (String) task.first;
                HttpResponse httpResponse2 = (HttpResponse) task.second;
                int i4 = LinkActivity.NO_FLAGS;
                // Without flag nothing is saved and the activity finishes.
                if (!z3) {
                    linkActivity2.finish();
                } else {
                    StudioStore studioStore = new StudioStore(linkActivity2);
                    Studio findStudio2 = studioStore.find(str3);
                    // A slug not yet stored gets a new Studio named after the slug, and a
                    // successful response's name field then replaces that name.
                    if (findStudio2 == null) {
                        findStudio2 = new Studio();
                        findStudio2.slug = str3;
                        findStudio2.name = str3;
                    }
                    if (httpResponse2.isSuccess()) {
                        findStudio2.name = ((JSONObject) httpResponse2.body).optString("name", findStudio2.name);
                    }
                    // Saves the studio, then marks its slug as current before the widgets refresh
                    // and the film screen opens.
                    studioStore.save(findStudio2);
                    ((SharedPreferences) studioStore.b).edit().putString("current", str3).apply();
                    WidgetUtils.updateAllWidgets(linkActivity2);
                    linkActivity2.openFilm(null);
                }
                return;
            case 2:
                SettingsActivity settingsActivity = (SettingsActivity) task.activity;
                boolean z4 = task.flag;
                StudioStore studioStore3 = (StudioStore) task.first;
                Studio studio = (Studio) task.second;
                int i5 = SettingsActivity.NO_FLAGS;
                // Flag set: the studio list is rewritten locally without this slug; otherwise
                // unlink(slug) runs.
                if (z4) {
                    String str4 = studio.slug;
                    // Runs under the store's monitor, so other code synchronized on the same
                    // StudioStore cannot interleave between reading the list and writing it.
                    synchronized (studioStore3) {
                        JSONArray jSONArray = new JSONArray();
                        Iterator<Studio> it = studioStore3.all().iterator();
                        while (it.hasNext()) {
                            Studio next = it.next();
                            // Every studio except the removed slug is copied back, so all
                            // duplicates of that slug go.
                            if (!next.slug.equals(str4)) {
                                jSONArray.put(next.toJson());
                            }
                        }
                        SharedPreferences.Editor putString = ((SharedPreferences) studioStore3.b).edit().putString("studios", jSONArray.toString());
                        StudioStore.removeSlugKeys(putString, str4);
                        String string = ((SharedPreferences) studioStore3.b).getString("current", "");
                        // "current" is cleared only when it equals the removed slug and find()
                        // returns non-null for it.
                        if (studioStore3.find(string) == null) {
                            string = null;
                        }
                        if (str4.equals(string)) {
                            putString.remove("current");
                        }
                        // One apply commits the new list, the removeSlugKeys() edits and the removal of
                        // "current" together.
                        putString.apply();
                    }
                } else {
                    studioStore3.unlink(studio.slug);
                }
                // Both branches then drop the studio's notification group, reschedule alarms,
                // refresh widgets and call SyncWorker.cancelIfUnused.
                WidgetUtils.cancelNotificationGroup(settingsActivity, studio.slug);
                WidgetUtils.scheduleAlarms(settingsActivity);
                WidgetUtils.updateAllWidgets(settingsActivity);
                SyncWorker.cancelIfUnused(settingsActivity);
                // The toast text shows which branch ran: the local removal or the unlink.
                Toast.makeText(settingsActivity, z4 ? "Estudio quitado de este móvil" : "Móvil desvinculado", 0).show();
                settingsActivity.refresh();
                return;
            default:
                StudioActivity studioActivity = (StudioActivity) task.activity;
                HttpResponse httpResponse3 = (HttpResponse) task.second;
                String str5 = (String) task.first;
                boolean z5 = task.flag;
                // The open button is restored before the outcome is checked, so it is usable again
                // on every path.
                studioActivity.openButton.setEnabled(true);
                studioActivity.openButton.setText(R.string.open_studio);
                if (httpResponse3.isSuccess()) {
                    StudioStore studioStore4 = new StudioStore(studioActivity);
                    Studio findStudio3 = studioStore4.find(str5);
                    if (findStudio3 == null) {
                        findStudio3 = new Studio();
                        findStudio3.slug = str5;
                    }
                    // The name comes from the response and falls back to the slug when the body
                    // has no name field.
                    findStudio3.name = ((JSONObject) httpResponse3.body).optString("name", str5);
                    studioStore4.save(findStudio3);
                    studioActivity.open(str5);
                } else if (z5) {
                    // flag picks the not-found message over the no-connection message; the caller
                    // decides which applies.
                    studioActivity.showError("No encontramos «" + str5 + "». Revisa cómo se escribe o pide el enlace a quien administra tu estudio.");
                } else {
                    studioActivity.showError("Sin conexión con FilmStudio. Comprueba tu red e inténtalo otra vez.");
                }
                return;
        }
    }
}
