/*
 * Handles clicks on the link screen, and projector picks the action. Type 0 and any unknown type
 * open "page:set" through openFilm. Type 1 starts linking with LinkTask on a background thread.
 * Type 2 asks for the notification permission.
 */
package app.studio.ui;

import android.Manifest;
import android.os.Build;
import android.view.View;
import android.widget.Button;

import app.garsalio.filmstudio.LinkActivity;
import app.garsalio.filmstudio.R;

import tasks.LinkTask;

public final class LinkActivityClickListener implements View.OnClickListener {
	public final int projector;
	public final LinkActivity activite;

	public LinkActivityClickListener(LinkActivity activity, int type) {
		projector = type;
		activite = activity;
	}

	@Override
	public final void onClick(View v) {
		switch (projector) {
			case 0: {
				var activity = activite;
				int noFlags = LinkActivity.NO_FLAGS;
				activity.openFilm("page:set");
				return;
			}
			case 1: {
				var activity = activite;
				int noFlags = LinkActivity.NO_FLAGS;
				var go = (Button) activity.findViewById(R.id.link_go);
				// The button is disabled and relabelled before the task starts so a second tap
				// cannot start another; the task receives the button to update it later.
				go.setEnabled(false);
				go.setText(R.string.linking);
				new Thread(new LinkTask(3, activity, go), "filmstudio-ui").start();
				return;
			}
			case 2: {
				var activity = activite;
				int noFlags = LinkActivity.NO_FLAGS;
				// POST_NOTIFICATIONS is a runtime permission only from API 33. Below that nothing
				// is asked, and otherwise the answer reaches the activity with request code 41.
				if (Build.VERSION.SDK_INT >= 33)
					activity.requestPermissions(
							new String[]{Manifest.permission.POST_NOTIFICATIONS},
							41);
				return;
			}
			default: {
				var activity = activite;
				int noFlags = LinkActivity.NO_FLAGS;
				activity.openFilm("page:set");
				return;
			}
		}
	}
}
