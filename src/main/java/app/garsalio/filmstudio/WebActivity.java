/*
 * Loads an intent-supplied URL into a WebView when urlChecker.urlKind returns 1, and closes itself
 * otherwise. onCreate builds the view, configures WebView settings and cookies, hooks up the
 * clients and the back handling, then restores saved history or calls loadFromIntent; onNewIntent
 * reloads through the same path. A main-thread Handler posts refreshRunnable on each onResume and
 * removes it in onPause and onDestroy, while sampleEdges asks the page for its top and bottom
 * background colours and hands the answer to ThemeColorCallback. File-chooser results come back
 * through fileCallback in onActivityResult, and links that leave the view go to openUrl or
 * openInTab.
 */
package app.garsalio.filmstudio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import api.Api29;
import api.Api33;

import app.studio.ui.FileChooserChromeClient;
import app.studio.ui.InsetsPaddingListener;
import app.studio.ui.DownloadStartListener;
import app.studio.ui.SampleEdgesTask;
import app.studio.ui.StudioHosts;
import app.studio.ui.StudioStore;
import app.studio.ui.ThemeColorCallback;
import app.studio.ui.WebViewClientImpl;
import app.studio.ui.WidgetUtils;

import nav.BackCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Vista web de la app: carga en un WebView las URLs que acepta urlChecker y abre fuera
 *  los demás enlaces. */
public final class WebActivity extends Activity {
    /**
     * Set to null in onDestroy, so every later use checks for null first.
     */
    public WebView webView;
    /**
     * Holds the pending file-chooser callback; onActivityResult answers it once and then clears
     * it.
     */
    public ValueCallback fileCallback;
    public FrameLayout contentFrame;
    public LinearLayout placeholder;
    public int initialColor;
    public int themeColor;
    /**
     * While true, sampleEdges returns without asking the page; mostrarLaWeb sets it back to false.
     */
    public boolean loading;
    public BackCallback backCallback;
    public final StudioHosts hosts = new StudioHosts();
    public final StudioStore urlChecker = new StudioStore(hosts);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs only between onResume, which posts it, and onPause or onDestroy, which remove it.
     */
    public final SampleEdgesTask refreshRunnable = new SampleEdgesTask(5, this);
    /**
     * Captures only the first three integers after "rgb(" or "rgba(", so any alpha value is
     * ignored.
     */
    public static final Pattern RGBA_PATTERN = Pattern.compile("rgba?\\((\\d+),\\s*(\\d+),\\s*(\\d+)");

    @Override public final void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so that the window is created with this theme.
        WidgetUtils.applyActivityTheme(this);
        super.onCreate(savedInstanceState);
        WidgetUtils.rememberTaskId(this);
        themeColor = WidgetUtils.currentTheme(this).background;
        // Keeps the starting background colour as a separate value from themeColor.
        initialColor = themeColor;
        contentFrame = new FrameLayout(this);
        contentFrame.setBackgroundColor(themeColor);
        webView = new WebView(this);
            webView.setBackgroundColor(themeColor);
            contentFrame.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(contentFrame);
        // Content is drawn behind the system bars, and the insets listener on contentFrame handles
        // the bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        ViewCompat.setOnApplyWindowInsetsListener(contentFrame, new InsetsPaddingListener(0, 0, 0, 0));
        final WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // Appends an app marker to the default agent so that servers can tell requests from this
        // app apart.
        s.setUserAgentString(s.getUserAgentString() + " FilmStudioApp/1.0.4");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Api33.applySettings(s);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Api29.applySettings(s);

        // cookies propias sí, de terceros no
        final CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, false);

        webView.setWebViewClient(new WebViewClientImpl(this));
        webView.setWebChromeClient(new FileChooserChromeClient(this));

        webView.setDownloadListener(new DownloadStartListener(this));
        // desde API 33 el gesto de atrás va por el dispatcher; antes, por onKeyDown
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backCallback = new BackCallback(1, this);
            Api33.registerBackCallback(getOnBackInvokedDispatcher(), backCallback);
        }

        // tras una recreación se restaura el historial del WebView; si no hay, se carga la URL del intent
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            loadFromIntent(getIntent());
        }
    }

    @Override public final void onDestroy() {
        // Removes any pending refresh so that it cannot run against the WebView destroyed below.
        mainHandler.removeCallbacks(refreshRunnable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && backCallback != null)
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
        // The view is detached before destroy(), and the field is nulled so that the null checks
        // elsewhere skip it.
        if (webView != null) { contentFrame.removeView(webView); webView.destroy(); webView = null; }
        super.onDestroy();
    }

    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updated so that a later getIntent(), as in a recreation without saved state, sees the
        // newest URL.
        setIntent(intent);
        loadFromIntent(intent);
    }

    /** Carga la URL del intent si urlChecker la acepta; si no, cierra la vista. */
    public final void loadFromIntent(Intent intent) {
        final String url = intent.getStringExtra("app.example.filmstudio.WEB_URL");
        // The view closes when the extra is missing, and also unless urlKind() of urlChecker returns
        // exactly 1.
        if (url == null || urlChecker.urlKind(url) != 1) {
            finish();
            return;
        }
        // The X-FS-App header is sent only when the WEB_HANDOFF extra is true; otherwise the map
        // stays empty and the URL loads with no extra headers.
        final HashMap<String, String> headers = new HashMap<>();
        if (intent.getBooleanExtra("app.example.filmstudio.WEB_HANDOFF", false))
            headers.put("X-FS-App", "android-webview");
        // Any placeholder is hidden and loading is cleared before the new page starts.
        mostrarLaWeb();
        webView.loadUrl(url, headers);
    }

    /** Oculta el panel sustituto y vuelve a mostrar el WebView. */
    public final void mostrarLaWeb() {
        loading = false;
        if (placeholder != null) placeholder.setVisibility(View.GONE);
        if (webView != null) webView.setVisibility(View.VISIBLE);
    }

    @Override public final void onStop() {
        super.onStop();
        // This uses the same StudioStore check as SystemReceiver before scheduling sync.
        if (!new StudioStore(this).linked().isEmpty()) SyncWorker.schedulePeriodic(this);
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 51: respuesta del selector de archivos
        if (requestCode == 51 && fileCallback != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            if (resultCode == RESULT_OK && data != null) {
                ClipData c = data.getClipData();
                // Multiple selection arrives as ClipData; a single pick arrives only as getData().
                if (c != null) { for (int i = 0; i < c.getItemCount(); i++) uris.add(c.getItemAt(i).getUri()); }
                else if (data.getData() != null) uris.add(data.getData());
            }
            // A cancelled or empty result passes null instead of an empty array, so the page's
            // chooser is still answered.
            fileCallback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
            // Cleared so that a second result with code 51 is not delivered to a callback that has
            // already been used.
            fileCallback = null;
        }
    }

    @Override public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handled here only below API 33, because from API 33 on the BackCallback registered in
        // onCreate gets the gesture.
        if (keyCode == KeyEvent.KEYCODE_BACK && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (webView != null && webView.canGoBack()) webView.goBack();
            else finish(); // sin historial se cierra la vista
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public final void onPause() {
        mainHandler.removeCallbacks(refreshRunnable);
        if (webView != null) webView.onPause();
        CookieManager.getInstance().flush(); // persistir cookies al salir
        super.onPause();
    }

    @Override public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) webView.saveState(outState); // sobrevive a la recreación del sistema
    }

    @Override public final void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
        // Posted rather than run directly, so the first sample happens after onResume returns.
        mainHandler.post(refreshRunnable);
    }

    public static boolean isDarkColor(int c) {
        return 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c) > 150;
    }

    /** Pide por JS el color de fondo bajo el borde superior y el inferior de la página,
     *  separados por «|». */
    public static void sampleEdges(WebActivity a) {
        // Skipped while a load is in progress or after the WebView is gone.
        if (a.webView == null || a.loading) return;
        // For each edge, the script takes the element at the horizontal centre (y = 1 and
        // innerHeight - 1) and climbs its parents until one has a non-transparent background. It
        // returns an empty string for an edge where no such element exists, so a page with no
        // backgrounds yields "|".
        a.webView.evaluateJavascript(
            "(function(){function bg(y){var e=document.elementFromPoint(innerWidth/2,y);"
                // se saltan los fondos transparentes (alfa 0)
                + "while(e){var c=getComputedStyle(e).backgroundColor;"
                + "if(c&&c!=='transparent'&&!/,\\s*0\\)$/.test(c))return c;e=e.parentElement}return ''}"
                + "return bg(1)+'|'+bg(innerHeight-1)})()",
            new ThemeColorCallback(a));
    }

    /**
     * Unlike openUrl, this does not check the scheme and always tries a Custom Tab, showing
     * web_no_browser when no activity can take it.
     */
    public static void openInTab(Activity context, String url) {
        try {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setShowTitle(true);
            CustomTabsIntent options = builder.build();
            ((Intent) options.intent).setData(Uri.parse(url));
            context.startActivity((Intent) options.intent, options.startAnimationBundle);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.web_no_browser, Toast.LENGTH_LONG).show();
        }
    }

    /** «rgba?(R, G, B» a color; null si no hay coincidencia. */
    public static Integer parseRgbColor(String r) {
        // Null is treated as an empty string, which never matches, so the method returns null.
        if (r == null) r = "";
        Matcher m = RGBA_PATTERN.matcher(r);
        // For example, "rgba(10, 20, 30, 0.5)" gives Color.rgb(10, 20, 30), an opaque colour.
        return m.find() ? Color.rgb(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))) : null;
    }

    /** Abre un enlace fuera de la vista: http(s) en una pestaña personalizada, el resto
        con ACTION_VIEW. */
    public final void openUrl(String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        try {
            String s = uri.getScheme();
            // A URL without a scheme has a null getScheme() and goes to the ACTION_VIEW branch.
            if ("http".equals(s) || "https".equals(s)) {
                CustomTabsIntent.Builder tabs = new CustomTabsIntent.Builder();
                tabs.setShowTitle(true);
                CustomTabsIntent launchOptions = tabs.build();
                ((Intent) launchOptions.intent).setData(uri);
                startActivity((Intent) launchOptions.intent, launchOptions.startAnimationBundle);
            } else {
                // otro esquema (mailto:, market:, ...): la app que lo atienda
                startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
            }
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.web_no_app, Toast.LENGTH_LONG).show();
        }
    }
}
