/*
 * Robolectric tests of how FilmActivity routes each start. Every test stores studios through Host,
 * starts FilmActivity through launch, and checks the activity it started: its class, its WEB_URL
 * extra, whether FilmActivity finished, and what WorkManager work it scheduled. launch resolves
 * intents that have no component through the package manager, so FilmActivity's own intent filters
 * are exercised. The extras use the X prefix, the same one MotionActivity uses for MOTION_ENTRY.
 */
package app.garsalio.filmstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.studio.ui.Studio;
import app.studio.ui.StudioStore;
import app.studio.ui.WidgetUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FilmActivityTest extends AppTestBase {
    /**
     * TOKEN is 43 characters of letters, digits, '-' and '_'. The case that drops its first
     * character, leaving 42, expects the handoff to be ignored.
     */
    static final String X = "app.example.filmstudio.", TOKEN = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123-_5";

    private FilmActivity film;

    /** Starts FilmActivity (an intent without a component must resolve to it); returns what it started. */
    private Intent launch(Intent intent) {
        if (intent.getComponent() == null) {
            // setPackage limits resolution to this app, so the check is against FilmActivity's
            // filter and no other app's.
            ResolveInfo info = context.getPackageManager().resolveActivity(intent.setPackage(context.getPackageName()), 0);
            assertEquals(FilmActivity.class.getName(), info.activityInfo.name);
            intent.setClassName(context, info.activityInfo.name);
        }
        film = Robolectric.buildActivity(FilmActivity.class, intent).setup().get();
        Intent started = shadowOf(context).getNextStartedActivity();
        // getNextStartedActivity consumes the queue, so a second non-null result would mean
        // FilmActivity started two activities.
        assertNull("one activity started", shadowOf(context).getNextStartedActivity());
        return started;
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The studio's address with its stored device id. */
    private String url(String slug) {
        // find must return a studio, so this helper only works for slugs that were saved first.
        return "https://" + slug + ".estudios.example/?fs_app=android&fs_device=" + new StudioStore(context).find(slug).deviceId;
    }

    @Test
    public void launcherOpensLinkedStudioInWebActivity() throws Exception {
        Host.linkStudio(context, "demo", "Demo Films");
        Intent web = launch(launcher());
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(url("demo"), web.getStringExtra(X + "WEB_URL"));
        assertTrue(film.isFinishing());
        // With a linked studio, exactly one unique "fs-sync" work is enqueued.
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("fs-sync").get().size());
    }

    @Test
    public void extrasAndLinksShapeTheUrl() {
        Host.linkStudio(context, "demo", "Demo Films");
        Host.linkStudio(context, "otro", "Otro"); // current
        Studio unlinked = new Studio();
        unlinked.slug = "nada";
        unlinked.deviceId = "00112233445566ff";
        new StudioStore(context).save(unlinked);
        String otro = url("otro");
        // Each row pairs a start intent with the expected URL. OPEN "shoot:42" is appended as
        // fs_open, while "page:x&y=1" is dropped. A linked studio's bare root gains fs_app and
        // fs_device. The saved but unlinked "nada" gets fs_device=0 rather than its stored id.
        // Other paths, an existing query, and the unknown "nuevo" are passed through unchanged. A
        // 43-character HANDOFF leads to /android/sesion with t and d for the current studio.
        Object[][] cases = {
                {launcher().putExtra(X + "OPEN", "shoot:42"), otro + "&fs_open=shoot:42"},
                {launcher().putExtra(X + "OPEN", "page:x&y=1"), otro},
                {view("https://demo.estudios.example/"), url("demo")},
                {view("https://nada.estudios.example"), "https://nada.estudios.example/?fs_app=android&fs_device=0"},
                {view("https://demo.estudios.example/facturas"), "https://demo.estudios.example/facturas"},
                {view("https://demo.estudios.example/?a=1"), "https://demo.estudios.example/?a=1"},
                {view("https://nuevo.estudios.example/"), "https://nuevo.estudios.example/"},
                {launcher().putExtra(X + "HANDOFF", TOKEN), "https://otro.estudios.example/android/sesion?t=" + TOKEN
                        + "&d=" + new StudioStore(context).find("otro").deviceId},
                {launcher().putExtra(X + "HANDOFF", TOKEN.substring(1)), otro},
        };
        for (Object[] c : cases) {
            Intent web = launch((Intent) c[0]);
            String what = String.valueOf(c[0]);
            assertEquals(what, c[1], web.getStringExtra(X + "WEB_URL"));
            // WEB_HANDOFF must be true exactly for the rows whose expected URL contains
            // /android/sesion.
            assertEquals(what, ((String) c[1]).contains("/android/sesion"), web.getBooleanExtra(X + "WEB_HANDOFF", false));
        }
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    @Test
    public void twaBrowserInPreferenceOrderGetsTheUrl() throws Exception {
        Host.linkStudio(context, "demo", "Demo Films");
        browser("com.android.chrome", false); // Custom Tabs only
        browser("com.brave.browser", true);
        browser("com.microsoft.emmx", true); // listed before brave
        // With a handoff token and a browser that supports Trusted Web Activities, the start goes
        // to the first such browser in BrowserPackages.PACKAGES order instead of WebActivity. It
        // carries the plain studio URL as data, and FilmActivity stays open.
        Intent twa = launch(launcher().putExtra(X + "HANDOFF", TOKEN));
        assertEquals("com.microsoft.emmx", twa.getPackage());
        assertEquals(url("demo"), twa.getDataString());
        assertTrue(twa.getBooleanExtra("android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY", false));
        assertFalse(film.isFinishing());
    }

    private void browser(String pkg, boolean twa) throws Exception {
        ComponentName service = new ComponentName(pkg, pkg + ".TabsService");
        IntentFilter filter = new IntentFilter("android.support.customtabs.action.CustomTabsService");
        // Only this category makes a registered Custom Tabs service count as able to open a
        // Trusted Web Activity.
        if (twa) filter.addCategory("androidx.browser.trusted.category.TrustedWebActivities");
        // The service is added first because the shadow package manager attaches filters only to
        // services it already knows.
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service, filter);
    }

    @Test
    public void noStudioOpensStudioScreen() throws Exception {
        Intent started = launch(launcher());
        assertEquals(StudioActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(film.isFinishing());
        // With no studio stored, no sync work is scheduled.
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("fs-sync").get().isEmpty());
    }

    @Test
    public void seenIdsCancelTheirNotificationsAndReportThem() throws Exception {
        Host.linkStudio(context, "demo", "Demo Films");
        long seen = 7;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Notification note = new Notification.Builder(context, "x").setSmallIcon(android.R.drawable.star_on).build();
        // Notifications are posted under WidgetUtils.notificationId for seen id 7 and for "99";
        // only the first should be cancelled, so one remains.
        manager.notify(WidgetUtils.notificationId("demo", String.valueOf(seen)), note);
        manager.notify(WidgetUtils.notificationId("demo", "99"), note);
        launch(launcher().putExtra(X + "SLUG", "demo").putExtra(X + "SEEN_IDS", new long[] {seen}));
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        WorkInfo work = WorkManager.getInstance(context).getWorkInfosByTag(SeenReceiver.Work.class.getName()).get().get(0);
        // Marking the constraints met lets the queued SeenReceiver.Work run, which reports id 7 to
        // the stub server.
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work.getId());
        assertEquals(java.util.Set.of(seen), server.seenIds("demo"));
    }

    @Test
    public void motionEntryOpensSignInInCustomTab() {
        Robolectric.buildActivity(MotionActivity.class).setup();
        // MotionActivity starts FilmActivity with MOTION_ENTRY set. That same intent is then
        // launched, and its added OPEN extra does not change the sign-in address. The SESSION
        // extra marks the result as a Custom Tabs intent.
        Intent film = shadowOf(context).getNextStartedActivity();
        assertEquals(FilmActivity.class.getName(), film.getComponent().getClassName());
        assertTrue(film.getBooleanExtra(X + "MOTION_ENTRY", false));
        Intent tab = launch(film.putExtra(X + "OPEN", "page:inv"));
        assertEquals("https://films.example/android/entrar", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }
}
