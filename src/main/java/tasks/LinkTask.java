/*
 * Runs one blocking job, chosen by kind, on a worker thread. Jobs 2, 3 and the default job hand
 * their outcome to the screen by wrapping it in a StudioTask and passing that to
 * WidgetUtils.runIfAlive. What arg holds depends on kind: a slug for 2 and the default, the
 * pressed Button for 3, and a Studio for 4. Kind 4 does not post back itself; it starts an
 * UnlinkTask on a second "filmstudio-ui" thread. The private store method writes the studio before
 * its token.
 */
package tasks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Button;

import app.garsalio.filmstudio.LinkActivity;
import app.garsalio.filmstudio.SettingsActivity;
import app.garsalio.filmstudio.StudioActivity;
import app.studio.ui.HttpResponse;
import app.studio.ui.Studio;
import app.studio.ui.StudioStore;
import app.studio.ui.StudioTask;
import app.studio.ui.UnlinkTask;
import app.studio.ui.WidgetUtils;

import org.json.JSONObject;

/**
 * Blocking work of the screens, run off the main thread; the UI follow-up goes through runIfAlive
 * as a StudioTask. Kind 2 checks a studio to open from a link, 3 links this phone with a code, 4
 * removes a studio from settings, and 5 (any other kind) checks a studio typed on the studio
 * screen.
 */
public final class LinkTask implements Runnable {
    public final int kind;
    public final Activity activity;
    public final Object arg;

    public LinkTask(int kind, Activity activity, Object arg) {
        this.kind = kind;
        this.activity = activity;
        this.arg = arg;
    }

    @Override
    public final void run() {
        // The casts of activity and arg must match the kind; a mismatch throws ClassCastException
        // on the worker thread, not on the caller's.
        switch (kind) {
            case 2: {
                LinkActivity linkActivity = (LinkActivity) activity;
                String slug = (String) arg;
                HttpResponse response = WidgetUtils.fetchWorkspace(linkActivity.linkParser, slug);
                // A studio already stored opens even when the server does not confirm it.
                boolean known = response.isSuccess() || new StudioStore(linkActivity).find(slug) != null;
                WidgetUtils.runIfAlive(linkActivity, new StudioTask(linkActivity, known, slug, response, 1));
                return;
            }
            case 3: {
                LinkActivity linkActivity = (LinkActivity) activity;
                JSONObject body = new JSONObject();
                // If put fails, the exception is swallowed and the request still goes out with an
                // empty body.
                try {
                    body.put("code", linkActivity.code);
                } catch (Exception ignored) {
                }
                HttpResponse response = WidgetUtils.request(linkActivity.linkParser, linkActivity.slug, "POST", "/api/device/link", null, body);
                // The && short-circuit means store runs only on a successful reply, and on success
                // the body is taken to be a JSONObject. linked is true only when a non-empty token
                // was encrypted and saved.
                boolean linked = response.isSuccess() && store(linkActivity, linkActivity.slug, (JSONObject) response.body);
                WidgetUtils.runIfAlive(linkActivity, new StudioTask(linkActivity, linked, (Button) arg, response, 0));
                return;
            }
            case 4: {
                SettingsActivity settingsActivity = (SettingsActivity) activity;
                Studio studio = (Studio) arg;
                StudioStore store = new StudioStore(settingsActivity);
                // The token is read here on the worker thread and handed to UnlinkTask along with
                // this same store instance.
                new Thread(new UnlinkTask(settingsActivity, store.token(studio.slug), studio, true, store), "filmstudio-ui").start();
                return;
            }
            default: {
                StudioActivity studioActivity = (StudioActivity) activity;
                String slug = (String) arg;
                HttpResponse response = WidgetUtils.fetchWorkspace(studioActivity.hosts, slug);
                // Any reply from the server, even an error, means it answered.
                WidgetUtils.runIfAlive(studioActivity, new StudioTask(studioActivity, response, slug, response.code != 0));
            }
        }
    }

    /** Stores the encrypted device token and the studio as the link reply describes it. */
    private static boolean store(Activity activity, String slug, JSONObject reply) {
        // An empty token, or an encrypt result of null, returns false before anything is written.
        String token = WidgetUtils.encrypt(reply.optString("token", ""));
        if (reply.optString("token", "").isEmpty() || token == null) return false;
        StudioStore store = new StudioStore(activity);
        // A studio that is already stored keeps its fields unless the reply supplies them. A new
        // one starts with its slug as its name; for example, slug "demo" with no "studio" object
        // in the reply is saved with name "demo".
        Studio studio = store.find(slug);
        if (studio == null) {
            studio = new Studio();
            studio.slug = slug;
            studio.name = slug;
        }
        JSONObject server = reply.optJSONObject("studio");
        JSONObject user = reply.optJSONObject("user");
        JSONObject device = reply.optJSONObject("device");
        if (server != null) {
            // The current value serves as each fallback, so a key missing from the reply leaves
            // the stored value unchanged.
            studio.name = server.optString("name", studio.name);
            studio.accentLight = server.optString("accent_light", studio.accentLight);
            studio.accentDark = server.optString("accent_dark", studio.accentDark);
            studio.timezone = server.optString("tz", studio.timezone);
        }
        if (user != null) {
            studio.userName = user.optString("name", studio.userName);
            studio.role = user.optString("role", studio.role);
            studio.level = user.optString("level", studio.level);
            studio.theme = user.optString("theme", studio.theme);
        }
        if (device != null) studio.deviceId = device.optString("id", studio.deviceId);
        // The studio is saved before the token. StudioStore.isLinked checks only for the token, so
        // by the time the studio counts as linked it is already in the list that linked() walks.
        // The raw write through b relies on the Context constructor having made b the
        // SharedPreferences, with the same "token:" prefix.
        store.save(studio);
        ((SharedPreferences) store.b).edit().putString("token:" + slug, token).apply();
        return true;
    }
}
