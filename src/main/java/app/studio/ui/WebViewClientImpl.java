package app.studio.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.garsalio.filmstudio.R;
import app.garsalio.filmstudio.WebActivity;

import links.UrlActionResolver;

import java.net.URI;
import java.net.URISyntaxException;

/** Cliente del visor: errores de carga, caídas del proceso y a dónde lleva cada enlace. */
public final class WebViewClientImpl extends WebViewClient {
	public final WebActivity activite;
	public WebViewClientImpl(WebActivity activity) {
		activite = activity;
	}

	@Override
	public final void doUpdateVisitedHistory(WebView webView, String url, boolean replaced) {
		var activity = activite;
		// History changes also fire for in-page navigations that never finish a load, so sampling
		// here catches those too.
		WebActivity.sampleEdges(activity);
	}

	@Override
	public final void onPageFinished(WebView webView, String completed) {
		var activity = activite;
		// onReceivedError sets loading to true, so a page that finishes after a main-frame error
		// keeps the offline view.
		if (!activity.loading) activity.mostrarLaWeb();
		WebActivity.sampleEdges(activity);
	}

	@Override
	public final void onReceivedError(WebView view, WebResourceRequest request,
			WebResourceError error) {
		// Errors on images, scripts or frames are ignored; only a failed main document shows the
		// offline view.
		if (!request.isForMainFrame()) return;
		var activity = activite;
		activity.loading = true;
		// La vista sin conexión, una sola, se reutiliza en cada reintento.
		if (activity.placeholder == null) {
			var layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER);
			// 28 dp is converted to pixels, so density 2.0 gives 56 px. The body gets half of that
			// above and all of it below.
			int pad = Math.round(28 * activity.getResources().getDisplayMetrics().density);
			layout.setPadding(pad, pad, pad, pad);
			layout.setTag("root");
			var title = new TextView(activity);
			title.setTag("h2");
			title.setTextSize(22);
			title.setGravity(Gravity.CENTER);
			title.setText(R.string.web_offline_title);
			var body = new TextView(activity);
			body.setTag("body");
			body.setTextSize(17);
			body.setGravity(Gravity.CENTER);
			body.setPadding(0, pad / 2, 0, pad);
			body.setText(R.string.web_offline_body);
			var retry = new Button(activity);
			retry.setTag("primary");
			retry.setAllCaps(false);
			retry.setTextSize(17);
			retry.setText(R.string.link_retry);
			retry.setOnClickListener(new WebActivityClickListener(activity, 3));
			layout.addView(title);
			layout.addView(body);
			layout.addView(retry);
			activity.placeholder = layout;
			activity.contentFrame.addView(layout, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		// The theme is applied on every error, including when the view is reused, so it follows
		// the current colours.
		WidgetUtils.applyViewTheme(activity, activity.placeholder);
		activity.placeholder.setVisibility(View.VISIBLE);
		// INVISIBLE, unlike GONE, keeps the WebView's size in the layout.
		activity.webView.setVisibility(View.INVISIBLE);
	}

	@Override
	public final boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
		// El proceso del visor ha muerto: se rehace la actividad.
		var activity = activite;
		// The order matters: detach, destroy, then null the field so other callbacks that check
		// webView see it gone before recreate.
		activity.contentFrame.removeView(activity.webView);
		activity.webView.destroy();
		activity.webView = null;
		activity.recreate();
		// Returning true tells WebView the loss was handled; returning false would let the system
		// end the app process.
		return true;
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
		// Frame navigations are never intercepted and load inside the WebView.
		if (!request.isForMainFrame()) return false;
		String target = request.getUrl().toString();
		var activity = activite;
		var hosts = activity.hosts;
		var prefs = activity.urlChecker;
		int action = UrlActionResolver.resolve(prefs.urlKind(target));
		if (action == 0) {
			// Se sigue navegando en el propio visor.
			return false;
		}
		if (action == 1) {
			// Abrir el estudio del enlace en la app.
			String slug = hosts.slugFromUrl(target);
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("filmstudio://open"))
					.setPackage(activity.getPackageName()).putExtra("slug", slug));
			return true;
		}
		if (action == 2) {
			// Inicio de sesión: se pasa a la página de entrada si se pide Google y el estudio actual.
			boolean google = false;
			try {
				URI uri = new URI(target);
				// Google is requested either by its accounts host or by an idp=google parameter.
				if ("accounts.google.com".equalsIgnoreCase(uri.getHost())) {
					google = true;
				} else {
					String rawQuery = uri.getRawQuery();
					// Wrapping the query in "&" matches only a whole parameter: "a=1&idp=google"
					// matches, but "xidp=google" does not.
					if (rawQuery != null && ("&" + rawQuery + "&").contains("&idp=google&")) google = true;
				}
			} catch (Exception e) {
				// URL mal formada: se entra sin indicar Google.
			}
			String slug = null;
			if (activity.webView != null && activity.webView.getUrl() != null) {
				slug = hosts.slugFromUrl(activity.webView.getUrl());
			}
			// Without a studio in the current page's URL, the stored "current" studio is used, but
			// only if find still returns it.
			if (slug == null) {
				var stored = new StudioStore(activity);
				String current = ((SharedPreferences) stored.b).getString("current", "");
				if (stored.find(current) == null) current = null;
				Studio studio = current == null ? null : stored.find(current);
				slug = studio != null ? studio.slug : null;
			}
			String query = google ? "idp=google" : "";
			// ws is added only for a slug that matches SUBDOMAIN_PATTERN, so both parts give
			// "?idp=google&ws=" plus the slug.
			if (slug != null && StudioHosts.SUBDOMAIN_PATTERN.matcher(slug).matches()) {
				query = query + (query.isEmpty() ? "" : "&") + "ws=" + slug;
			}
			WebActivity.openInTab(activity,
					"https://films.example/android/entrar" + (!query.isEmpty() ? "?" + query : ""));
			return true;
		}
		if (action == 3) {
			// intent://: solo se abren los enlaces filmstudio de esta app; si no, su URL alternativa cuando procede.
			Intent intent;
			try {
				intent = Intent.parseUri(target, Intent.URI_INTENT_SCHEME);
			} catch (URISyntaxException e) {
				// An unparseable intent URI is swallowed: nothing opens and the WebView does not
				// load it.
				return true;
			}
			Uri data = intent.getData();
			String pkg = intent.getPackage();
			// Only filmstudio: data aimed at no package or at this app's package is opened here.
			if (data != null && "filmstudio".equals(data.getScheme())
					&& (pkg == null || activity.getPackageName().equals(pkg))) {
				Intent open = new Intent(Intent.ACTION_VIEW, data)
						.setPackage(activity.getPackageName())
						.addCategory(Intent.CATEGORY_BROWSABLE);
				// Only the code and slug extras are copied to the new intent.
				for (String key : new String[]{"code", "slug"}) {
					String extra = intent.getStringExtra(key);
					if (extra != null) open.putExtra(key, extra);
				}
				try {
					activity.startActivity(open);
				} catch (ActivityNotFoundException e) {
					// Sin actividad que lo atienda: se ignora.
				}
			} else {
				String fallback = intent.getStringExtra("browser_fallback_url");
				// The fallback is opened only when prefs.urlKind returns 5 for it. Otherwise nothing
				// happens.
				if (fallback != null && prefs.urlKind(fallback) == 5) activity.openUrl(fallback);
			}
			return true;
		}
		if (action == 4) {
			// Returning true after openUrl stops the WebView from loading the same URL.
			activity.openUrl(target);
		}
		// Any other action value cancels the load without opening anything.
		return true;
	}
}
