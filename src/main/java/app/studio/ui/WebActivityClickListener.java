package app.studio.ui;

import android.view.View;

import app.garsalio.filmstudio.WebActivity;

/** Kind 3, the offline view's retry: shows the page again and reloads it. */
public final class WebActivityClickListener implements View.OnClickListener {
	public final WebActivity activite;
	public final int projector;

	public WebActivityClickListener(WebActivity activity, int type) {
		activite = activity;
		projector = type;
	}

	@Override
	public final void onClick(View v) {
		var activity = activite;
		activity.mostrarLaWeb();
		if (activity.webView != null) activity.webView.reload();
	}
}
