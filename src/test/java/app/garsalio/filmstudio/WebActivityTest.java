/*
 * Exercises WebActivity, the in-app viewer for studio pages, on Robolectric's shadow WebView.
 * start builds it from an intent carrying the URL and the handoff flag. The tests then call its
 * WebViewClient, back callback and download listener directly and read back what was loaded,
 * started or queued. Non-https and foreign start pages close the viewer, and only a handoff start
 * sends the app header; links are kept in the page or passed to the app, a custom tab or another
 * app, or dropped.
 */
package app.garsalio.filmstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class WebActivityTest extends AppTestBase {
    private static final String PAGE = "https://demo.estudios.example/?fs_app=android&fs_device=0";

    /**
     * handoff is always put, but the URL extra is left out when it is null, which the rejection
     * test relies on.
     */
    private WebActivity start(String url, boolean handoff) {
        Intent intent = new Intent(context, WebActivity.class).putExtra("app.example.filmstudio.WEB_HANDOFF", handoff);
        if (url != null) intent.putExtra("app.example.filmstudio.WEB_URL", url);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    /**
     * A minimal request in which only the URL and the main-frame flag vary; the link and error
     * handlers read these.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void loadsTheStudioPageItWasStartedWith() {
        ShadowWebView view = shadowOf(start(PAGE, true).webView);
        assertEquals(PAGE, view.getLastLoadedUrl());
        // A handoff start sends the X-FS-App header with the load.
        assertEquals(Map.of("X-FS-App", "android-webview"), view.getLastAdditionalHttpHeaders());
    }

    @Test
    public void backGoesBackInThePageHistoryElseCloses() {
        // What Android reads from the manifest's enableOnBackInvokedCallback; Robolectric's parser skips it.
        context.getApplicationInfo().setEnableOnBackInvokedCallback(true);
        WebActivity web = start(PAGE, false);
        // Takes the top back callback from the window's dispatcher, so the test invokes what a
        // back gesture would.
        var back = web.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
        shadowOf(web.webView).setCanGoBack(true);
        // With history, back goes back once and the activity stays; without history, it finishes.
        back.onBackInvoked();
        assertEquals(1, shadowOf(web.webView).getGoBackInvocations());
        assertFalse(web.isFinishing());
        shadowOf(web.webView).setCanGoBack(false);
        back.onBackInvoked();
        assertTrue(web.isFinishing());
    }

    @Test
    public void loadsOnlyStudioPagesAndSendsTheHeaderOnlyOnHandoff() {
        WebActivity web = start("https://demo.estudios.example/facturas", false);
        assertTrue(shadowOf(web.webView).getLastAdditionalHttpHeaders().isEmpty());
        // A missing URL, plain http and a host outside the studio domain each make the viewer
        // finish at once.
        for (String url : new String[]{null, "http://demo.estudios.example/", "https://example.org/"})
            assertTrue(url, start(url, false).isFinishing());
    }

    /** Follows a link in the page; returns what the viewer started instead (null: nothing). */
    private Intent follow(WebActivity web, String url, boolean overridden) {
        WebViewClient client = shadowOf(web.webView).getWebViewClient();
        // The boolean says whether the client takes over the load; false means the WebView loads
        // the URL itself.
        assertEquals(url, overridden, client.shouldOverrideUrlLoading(web.webView, request(url, true)));
        return shadowOf(web).getNextStartedActivity();
    }

    private static void assertTab(Intent intent, String url) {
        assertTrue(intent.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void routesEveryKindOfLink() {
        WebActivity web = start(PAGE, false);
        assertNull(follow(web, "https://demo.estudios.example/rodajes/7", false));

        Intent open = follow(web, "https://otro.estudios.example/", true);
        assertEquals("filmstudio://open", open.getDataString());
        assertEquals("otro", open.getStringExtra("slug"));
        assertEquals(LinkActivity.class.getName(),
                context.getPackageManager().resolveActivity(open, 0).activityInfo.name);

        // An external identity provider's sign-in page is replaced in a custom tab by the app's
        // own sign-in page, with the provider and the current workspace in the query.
        assertTab(follow(web, "https://accounts.google.com/o/oauth2/auth?client_id=x", true),
                "https://films.example/android/entrar?idp=google&ws=demo");

        // An intent: URL with the app's own scheme is rebuilt and pinned to this package, keeping
        // only the code and slug extras.
        Intent link = follow(web, "intent://link#Intent;scheme=filmstudio;S.code=abc;S.slug=demo;S.extra=x;end", true);
        assertEquals("filmstudio://link", link.getDataString());
        assertEquals(context.getPackageName(), link.getPackage());
        assertEquals(Set.of("code", "slug"), link.getExtras().keySet());
        // For another app's scheme, an https fallback opens in a tab, while a javascript: fallback
        // starts nothing.
        assertTab(follow(web, "intent://scan#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Fscan;end", true),
                "https://example.org/scan");
        assertNull(follow(web, "intent://scan#Intent;scheme=zxing;S.browser_fallback_url=javascript%3Aalert(1);end", true));

        // Other https sites open in a tab, mailto starts an intent with its URI, and javascript:
        // starts nothing.
        assertTab(follow(web, "https://example.org/precios", true), "https://example.org/precios");
        assertEquals("mailto:ana@example.org", follow(web, "mailto:ana@example.org", true).getDataString());
        assertNull(follow(web, "javascript:alert(1)", true));
    }

    @Test
    public void otherAppsLinksOpenThemAndOnlySignInPagesSignIn() {
        WebActivity web = start(PAGE, false);
        Intent market = follow(web, "market://details?id=app.x", true);
        assertEquals(Intent.ACTION_VIEW + " market://details?id=app.x", market.getAction() + " " + market.getDataString());
        // Pages under /android/ open in a tab unchanged; only the entrar page gets the workspace
        // added, and any URL with an idp parameter is turned into the sign-in page.
        for (String url : new String[]{"https://films.example/android/ayuda", "https://films.example/android/"})
            assertTab(follow(web, url, true), url);
        assertTab(follow(web, "https://films.example/android/entrar", true), "https://films.example/android/entrar?ws=demo");
        assertTab(follow(web, "https://example.org/x?idp=google", true), "https://films.example/android/entrar?idp=google&ws=demo");
        // File, data, content and about URLs are taken over but start nothing.
        for (String url : new String[]{"file:///sdcard/a.pdf", "data:text/html,x", "content://app.x/a", "about:blank"})
            assertNull(url, follow(web, url, true));
    }

    @Test
    public void downloadsStudioFilesWithTheSessionCookieAndHandsOffTheRest() {
        WebActivity web = start(PAGE, false);
        String file = "https://demo.estudios.example/files/guion.pdf";
        // The session cookie set for the file's URL must travel with the download request, which
        // is titled from the Content-Disposition filename.
        CookieManager.getInstance().setCookie(file, "sid=abc");
        var downloads = shadowOf(web.webView).getDownloadListener();
        downloads.onDownloadStart(file, "UA", "attachment; filename=\"guion.pdf\"", "application/pdf", 10);
        DownloadManager manager = context.getSystemService(DownloadManager.class);
        Cursor queued = manager.query(new DownloadManager.Query());
        assertTrue(queued.moveToFirst());
        var request = shadowOf(shadowOf(manager).getRequest(queued.getLong(queued.getColumnIndex("_id"))));
        assertEquals(Uri.parse(file), request.getUri());
        assertEquals("guion.pdf", request.getTitle().toString());
        assertTrue(request.getRequestHeaders().toString().contains("Cookie sid=abc"));

        // A file from another host opens in a tab and a blob: URL only shows a toast, so
        // DownloadManager still holds one request.
        downloads.onDownloadStart("https://example.org/tarifas.pdf", "UA", null, "application/pdf", 10);
        assertTab(shadowOf(web).getNextStartedActivity(), "https://example.org/tarifas.pdf");
        downloads.onDownloadStart("blob:https://demo.estudios.example/1", "UA", null, "application/pdf", 10);
        assertEquals(web.getString(R.string.web_download_blob), ShadowToast.getTextOfLatestToast());
        assertEquals(1, shadowOf(manager).getRequestCount());
    }

    @Test
    public void aFailedPageShowsTheOfflineViewUntilRetried() {
        WebActivity web = start(PAGE, false);
        ShadowWebView view = shadowOf(web.webView);
        WebViewClient client = view.getWebViewClient();
        // An error on a non-main-frame resource leaves the page alone, and the placeholder is not
        // even created.
        client.onReceivedError(web.webView, request("https://demo.estudios.example/logo.png", false), null);
        assertNull(web.placeholder);
        assertEquals(View.VISIBLE, web.webView.getVisibility());

        // The offline view appears once the failed main-frame load finishes, and the WebView is
        // hidden as INVISIBLE.
        client.onReceivedError(web.webView, request(PAGE, true), null);
        client.onPageFinished(web.webView, PAGE);
        assertEquals(View.VISIBLE, web.placeholder.getVisibility());
        assertEquals(View.INVISIBLE, web.webView.getVisibility());
        assertEquals(web.getText(R.string.web_offline_title), ((TextView) web.placeholder.getChildAt(0)).getText());
        assertEquals(web.getText(R.string.web_offline_body), ((TextView) web.placeholder.getChildAt(1)).getText());

        int reloads = view.getReloadInvocations();
        // The placeholder's third child is the retry control: it hides the placeholder, shows the
        // WebView again and reloads once.
        web.placeholder.getChildAt(2).performClick();
        assertEquals(View.GONE, web.placeholder.getVisibility());
        assertEquals(View.VISIBLE, web.webView.getVisibility());
        assertEquals(reloads + 1, view.getReloadInvocations());
    }
}
