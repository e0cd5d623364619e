/*
 * Opens the bound studio in StudioActivity by its slug on click. Case 0 and every other projector
 * value make the same call.
 */
package app.studio.ui;

import android.view.View;

import app.garsalio.filmstudio.StudioActivity;

public final class StudioItemClickListener implements View.OnClickListener {
	public final StudioActivity activite;
	public final Studio slate;
	public final int projector;

	public StudioItemClickListener(StudioActivity activity, Studio item, int projector) {
		this.projector = projector;
		activite = activity;
		slate = item;
	}

	@Override
	public final void onClick(View v) {
		switch (projector) {
			case 0: {
				var activity = activite;
				var item = slate;
				int noFlags = StudioActivity.NO_FLAGS;
				activity.open(item.slug);
				return;
			}
			default: {
				var activity = activite;
				var item = slate;
				int noFlags = StudioActivity.NO_FLAGS;
				activity.open(item.slug);
				return;
			}
		}
	}
}
