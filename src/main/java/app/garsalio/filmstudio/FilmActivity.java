/*
 * Entry activity that turns a launch intent into a studio web address and opens it, preferring a
 * Trusted Web Activity. onCreate first picks browserPackage from installed browsers whose Custom
 * Tabs service declares the trusted-web-activity category. It then resolves webUrl from the
 * intent, a stored studio or the "current" preference. webUrl is assigned before super.onCreate,
 * and isLaunchable, getLaunchUri and buildTwaConfig read these two fields. With no URL
 * StudioActivity is started; with no TWA browser the URL goes to WebActivity or a tab and this
 * activity finishes.
 */
package app.garsalio.filmstudio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import app.studio.ui.BrowserPackages;
import app.studio.ui.Studio;
import app.studio.ui.StudioHosts;
import app.studio.ui.StudioStore;
import app.studio.ui.TwaBrowserStore;
import app.studio.ui.WidgetUtils;

import java.util.ArrayList;

import launcher.BaseWebActivity;
import launcher.TwaConfig;

public final class FilmActivity extends BaseWebActivity {
    public String webUrl;
    public String browserPackage;
    public boolean handoffPending;
    /**
     * CLEAR_TOP finishes any activities above an existing FilmActivity in the task; NEW_TASK lets
     * callers outside an activity start it.
     */
    public static Intent createIntent(Context context) { return new Intent(context, FilmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); }

    /**
     * Both fields must be set; either one null reports not launchable.
     */
    @Override public final boolean isLaunchable() { return webUrl != null && browserPackage != null; }

    @Override public final Uri getLaunchUri() { return Uri.parse(webUrl); }

    @Override public final void onCreate(Bundle savedInstanceState) {
        // Navegadores instalados que admiten Trusted Web Activities.
        PackageManager packageManager = getPackageManager();
        ArrayList<String> supported = new ArrayList<>();
        for (ResolveInfo info : packageManager.queryIntentServices(new Intent("android.support.customtabs.action.CustomTabsService"), PackageManager.GET_RESOLVED_FILTER)) {
            if (info.serviceInfo == null) continue;
            IntentFilter filter = info.filter;
            if (filter != null && filter.hasCategory("androidx.browser.trusted.category.TrustedWebActivities")) supported.add(info.serviceInfo.packageName);
        }
        // The order of BrowserPackages.PACKAGES decides which browser wins when several supported
        // ones are installed; none leaves browserPackage null, which later routes to WebActivity.
        browserPackage = null; for (Object candidate : BrowserPackages.PACKAGES) { String name = (String) candidate; if (supported.contains(name)) { browserPackage = name; break; } }
        Intent intent = getIntent();
        StudioStore store = new StudioStore(this);
        StudioHosts linkParser = new StudioHosts();
        String resolvedUrl = null;
        // The labelled block lets a foreign link break out early with the link itself as the URL,
        // skipping the studio fallbacks.
        resolve: {
            // A motion entry ignores every other extra and opens the fixed entry page.
            if(intent.getBooleanExtra("app.example.filmstudio.MOTION_ENTRY", false)) {
                resolvedUrl = "https://films.example/android/entrar";
            } else {
                String open = intent.getStringExtra("app.example.filmstudio.OPEN");
                String requestedSlug = intent.getStringExtra("app.example.filmstudio.SLUG");
                Studio studio = requestedSlug == null ? null : store.find(requestedSlug);
                if(studio == null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                    String external = intent.getData().toString();
                    String directSlug = linkParser.slugFromUrl(external);
                    if(directSlug != null) {
                        Uri uri = intent.getData();
                        // A path of "/" or none, with no query, counts as root; "/agenda" or
                        // "/?x=1" do not.
                        boolean root = (uri.getPath() == null || uri.getPath().isEmpty() || "/".equals(uri.getPath())) && uri.getQuery() == null;
                        studio = store.find(directSlug);
                        // Un enlace a otra página, o a un estudio que no está guardado, se abre tal cual.
                        if(!root || studio == null) { resolvedUrl = external; break resolve; }
                    }
                }
                // Reached when neither the SLUG extra nor a root studio link named a stored
                // studio; a saved slug no longer in the store counts as none.
                if(studio == null) {
                    String current = ((SharedPreferences) store.b).getString("current", "");
                    if(store.find(current) == null) current = null; studio = current == null ? null : store.find(current);
                }
                if(studio != null) {
                    // Sends the device id only for a studio where store.isLinked is true. Anything not
                    // matching HASH_PATTERN is sent as "0".
                    String device = store.isLinked(studio.slug) ? studio.deviceId : "0";
                    String handoff = intent.getStringExtra("app.example.filmstudio.HANDOFF");
                    // The session handoff URL is used only without a TWA browser and only for a
                    // token matching TOKEN_PATTERN; otherwise the token is ignored and the normal
                    // studio page is built.
                    if(browserPackage == null && handoff != null && StudioHosts.TOKEN_PATTERN.matcher(handoff).matches()) {
                        handoffPending = true; resolvedUrl = linkParser.toUrl(studio.slug) + "/android/sesion?t=" + handoff + "&d=" + ((device != null && StudioHosts.HASH_PATTERN.matcher(device).matches()) ? device : "0");
                    } else {
                        StringBuilder urlBuilder = new StringBuilder(linkParser.toUrl(studio.slug)).append("/?fs_app=android&fs_device=").append((device != null && StudioHosts.HASH_PATTERN.matcher(device).matches()) ? device : "0");
                        // fs_open is appended only when isValidOpenTarget accepts open, giving for
                        // an unlinked studio <studio
                        // URL>/?fs_app=android&fs_device=0&fs_open=<open>.
                        if(StudioHosts.isValidOpenTarget(open)) urlBuilder.append("&fs_open=").append(open); resolvedUrl = urlBuilder.toString();
                    }
                }
            }
        }
        webUrl = resolvedUrl;
        // If the base class already finished the activity, none of the routing, notification or
        // sync steps run.
        super.onCreate(savedInstanceState); if(isFinishing()) return;
        WidgetUtils.rememberTaskId(this);
        // A null URL means no studio was resolved.
        if(webUrl == null) { startActivity(new Intent(this, StudioActivity.class)); finish(); return; }
        WidgetUtils.createChannels(this);
        Intent notificationIntent = getIntent();
        long[] seen = notificationIntent.getLongArrayExtra("app.example.filmstudio.SEEN_IDS");
        String studioSlug = notificationIntent.getStringExtra("app.example.filmstudio.SLUG");
        // Seen ids are acted on only together with a slug: they are cancelled from the tray and
        // then passed to SeenReceiver.scheduleSeen.
        if(seen != null && seen.length > 0 && studioSlug != null) { WidgetUtils.cancelNotifications(this, studioSlug, seen); SeenReceiver.scheduleSeen(this, studioSlug, seen); }
        // Sync is scheduled only while store.linked() is non-empty.
        if(!new StudioStore(this).linked().isEmpty()) { SyncWorker.schedulePeriodic(this); }
        // Without a TWA browser this activity only forwards: motion entries open in a tab, others
        // in WebActivity with the handoff flag, then it finishes.
        if(browserPackage == null) {
            if(getIntent().getBooleanExtra("app.example.filmstudio.MOTION_ENTRY", false)) WebActivity.openInTab(this, webUrl);
            else startActivity(new Intent(this, WebActivity.class).putExtra("app.example.filmstudio.WEB_URL", webUrl).putExtra("app.example.filmstudio.WEB_HANDOFF", handoffPending).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        }
    }

    @Override public final TwaConfig buildTwaConfig() {
        // Falls back to the base configuration when no supported browser was found.
        return browserPackage == null ? super.buildTwaConfig() : new TwaConfig(this, browserPackage, 96375, new TwaBrowserStore(this, 1));
    }

    /**
     * Reschedules sync before super.onRestart, and only while store.linked() is non-empty.
     */
    @Override public final void onRestart() { if(!new StudioStore(this).linked().isEmpty()) SyncWorker.schedulePeriodic(this); super.onRestart(); }
}
