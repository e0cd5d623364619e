package app.studio.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.garsalio.filmstudio.WebActivity;

/** Cliente de Chrome del visor: deniega los permisos de la página y abre el selector de archivos. */
public final class FileChooserChromeClient extends WebChromeClient {
	public final WebActivity activite;
	public FileChooserChromeClient(WebActivity activity) {
		activite = activity;
	}

	/**
	 * Every page request for camera, microphone or similar access is refused.
	 */
	@Override
	public final void onPermissionRequest(PermissionRequest reques) {
		reques.deny();
	}

	/**
	 * Only one chooser request is open at a time. Its callback is answered later with the result
	 * of request code 51.
	 */
	@Override
	public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
			WebChromeClient.FileChooserParams params) {
		var activity = activite;
		// Cerrar la petición pendiente antes de aceptar una nueva.
		if (activity.fileCallback != null) activity.fileCallback.onReceiveValue(null);
		activity.fileCallback = callback;
		var intent = params.createIntent();
		// The created intent does not always allow multiple picks, so it is added when the page
		// asks for it.
		if (params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		try {
			activity.startActivityForResult(intent, 51);
		} catch (ActivityNotFoundException e) {
			// Cleared so that no later result is delivered to a request the WebView already
			// handled.
			activity.fileCallback = null;
			// false aplica el tratamiento por defecto.
			return false;
		}
		return true;
	}
}
