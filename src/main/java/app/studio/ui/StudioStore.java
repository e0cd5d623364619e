package app.studio.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's store, in one of two roles. Made with a Context, b is the SharedPreferences
 * "fs_store": the saved studios (key "studios"), and per slug the device token ("token:"), the
 * encrypted sync cache ("cache:"), the sync cursor ("cursor:"), the last attempt ("try:"), the
 * last good sync ("synced:") and the sync status ("status:"). Made with the StudioHosts, b is
 * those hosts and urlKind classifies URLs for the web viewer.
 */
public final class StudioStore {
    private static final String[] PER_SLUG = {"token:", "cache:", "cursor:", "try:", "synced:", "status:"};
    public final Object b;

    public StudioStore(Context context) {
        b = context.getApplicationContext().getSharedPreferences("fs_store", Context.MODE_PRIVATE);
    }

    public StudioStore(StudioHosts hosts) {
        b = hosts;
    }

    private SharedPreferences prefs() {
        return (SharedPreferences) b;
    }

    /** The stored studio with this slug, or null (null, "" and unknown slugs). */
    public Studio find(String slug) {
        if (slug == null || slug.isEmpty()) return null;
        for (Studio studio : all()) if (studio.slug.equals(slug)) return studio;
        return null;
    }

    /** Every stored studio, in the order stored. */
    public ArrayList<Studio> all() {
        ArrayList<Studio> studios = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs().getString("studios", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) studios.add(Studio.fromJson(item));
            }
        } catch (Exception ignored) {
            // An unreadable list counts as empty.
        }
        return studios;
    }

    /** The linked studios: those with a device token. */
    public ArrayList<Studio> linked() {
        ArrayList<Studio> linked = new ArrayList<>();
        for (Studio studio : all()) if (isLinked(studio.slug)) linked.add(studio);
        return linked;
    }

    public boolean isLinked(String slug) {
        return prefs().getString("token:" + slug, null) != null;
    }

    /** Adds the studio, or replaces the stored one with the same slug in its place. */
    public void save(Studio studio) {
        JSONArray array = new JSONArray();
        boolean replaced = false;
        for (Studio stored : all()) {
            boolean same = stored.slug.equals(studio.slug);
            array.put((same ? studio : stored).toJson());
            replaced |= same;
        }
        if (!replaced) array.put(studio.toJson());
        prefs().edit().putString("studios", array.toString()).apply();
    }

    /** The decrypted device token, or null. */
    public String token(String slug) {
        return WidgetUtils.decrypt(prefs().getString("token:" + slug, null));
    }

    /** Unlinks the studio: its token and cached data go, and status gives "unlinked". */
    public void unlink(String slug) {
        prefs().edit().remove("token:" + slug).remove("cache:" + slug).putString("status:" + slug, "unlinked").apply();
    }

    /** Removes every per-slug key in this editor. */
    public static void removeSlugKeys(SharedPreferences.Editor editor, String slug) {
        for (String prefix : PER_SLUG) editor.remove(prefix + slug);
    }

    /** Records a sync attempt, and when it went well, the time of the last good sync. */
    public void recordAttempt(String slug, boolean ok, String status, long now) {
        SharedPreferences.Editor editor = prefs().edit().putLong("try:" + slug, now).putString("status:" + slug, status);
        if (ok) editor.putLong("synced:" + slug, now);
        editor.apply();
    }

    /** "" when fresh, else "offline", "unavailable" or "unlinked"; never null. */
    public String status(String slug) {
        return prefs().getString("status:" + slug, "");
    }

    /** The time of the last good sync, 0 if none. */
    public long lastSync(String slug) {
        return prefs().getLong("synced:" + slug, 0);
    }

    /** The decrypted sync cache, or null. */
    public JSONObject cache(String slug) {
        try {
            String json = WidgetUtils.decrypt(prefs().getString("cache:" + slug, null));
            return json == null ? null : new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    /** The JSON array of strings under key, in its order. */
    public Set<String> stringSet(String key) {
        Set<String> values = new LinkedHashSet<>();
        try {
            JSONArray array = new JSONArray(prefs().getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) values.add(array.getString(i));
        } catch (Exception ignored) {
            // An unreadable list counts as empty.
        }
        return values;
    }

    /** The theme mode in force: "theme_mode_v2", else the old "theme_mode" when light or dark. */
    public String themeMode() {
        String mode = prefs().getString("theme_mode_v2", null);
        if (mode == null) {
            String legacy = prefs().getString("theme_mode", null);
            mode = "light".equals(legacy) || "dark".equals(legacy) ? legacy : "theme";
        }
        return WidgetUtils.normalizeTheme(mode);
    }

    /**
     * The kind of a URL for the web viewer: 1 a studio page it shows itself, 2 a studio's bare
     * root, 3 a sign-in page, 4 an intent: URI, 5 a plain web address, 6 a scheme another app
     * handles (mailto:, market: ...), 0 what no app's link can be (javascript:, file:, data: ...).
     */
    public int urlKind(String url) {
        StudioHosts hosts = (StudioHosts) b;
        int colon = url == null ? -1 : url.indexOf(':');
        switch (colon < 0 ? "" : url.substring(0, colon).toLowerCase(Locale.ROOT)) {
            case "intent": return 4;
            case "", "javascript", "file", "data", "content", "about", "blob": return 0;
            case "http": return 5;
            case "https": break;
            default: return 6;
        }
        try {
            URI uri = new URI(url);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null ? "" : uri.getPath();
            String query = uri.getRawQuery();
            if ("accounts.google.com".equals(host) || (query != null && ("&" + query + "&").contains("&idp=google&"))
                    || ("films.example".equals(host) && path.matches("/android/entrar/?"))) return 3;
            if (hosts.slugFromUrl(url) != null) return (path.isEmpty() || "/".equals(path)) && query == null ? 2 : 1;
            return 5;
        } catch (Exception e) {
            return 0;
        }
    }
}
