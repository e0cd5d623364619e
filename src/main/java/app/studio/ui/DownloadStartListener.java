package app.studio.ui;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

import app.garsalio.filmstudio.R;
import app.garsalio.filmstudio.WebActivity;

import java.util.regex.Pattern;

/** Escucha los comandos de descarga para poder guardarlos en el dispositivo. */
public final class DownloadStartListener implements DownloadListener {
	public final WebActivity activite;
	public DownloadStartListener(WebActivity activity) {
		activite = activity;
	}

	/**
	 * Only url-like schemes go to the system download manager. Everything else is refused or
	 * handed off.
	 */
	@Override
	public final void onDownloadStart(String referrer, String ua, String origin, String mime,
			long length) {
		Pattern pattern = WebActivity.RGBA_PATTERN;
		var web = referrer;
		var activity = activite;
		if (!web.startsWith("http")) {
			// Lo que no es http(s), como blob:, no puede bajarlo el gestor de descargas.
			Toast.makeText(activity, R.string.web_download_blob, Toast.LENGTH_LONG).show();
			return;
		}
		// Only URLs for which urlChecker.urlKind returns 1 are downloaded in place.
		if (activity.urlChecker.urlKind(web) != 1) {
			// Las URL de otro tipo se abren fuera del visor.
			activity.openUrl(web);
			return;
		}
		// The same guessed name is used as the notification title and as the file name in
		// Downloads.
		String text = URLUtil.guessFileName(web, origin, mime);
		try {
			var request = new DownloadManager.Request(Uri.parse(web));
			// Las descargas autenticadas necesitan las cookies de la sesión del visor.
			String cookie = CookieManager.getInstance().getCookie(web);
			if (cookie != null) request.addRequestHeader("Cookie", cookie);
			request.addRequestHeader("User-Agent", ua);
			request.setMimeType(mime);
			request.setTitle(text);
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			// The file lands in the public Downloads folder, so it stays there after the app is
			// removed.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, text);
			var system = activity.getSystemService(DownloadManager.class);
			system.enqueue(request);
			Toast.makeText(activity, activity.getString(R.string.web_downloading, text), Toast.LENGTH_SHORT).show();
		} catch (RuntimeException error) {
			// A bad URI or an unusable destination folder makes the request throw. The user then
			// gets a failure message instead of a crash.
			Toast.makeText(activity, R.string.web_download_failed, Toast.LENGTH_LONG).show();
		}
	}
}
