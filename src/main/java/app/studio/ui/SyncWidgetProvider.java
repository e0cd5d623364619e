package app.studio.ui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

import app.garsalio.filmstudio.SyncWorker;

/** Base de los proveedores de los widgets de la app. */
public abstract class SyncWidgetProvider extends AppWidgetProvider {
	/**
	 * A resize or other option change redraws only that widget.
	 */
	@Override
	public final void onAppWidgetOptionsChanged(Context c, AppWidgetManager am, int id, Bundle opts) {
		WidgetUtils.updateWidget(c, am, id, getLayoutId());
	}

	/**
	 * Every widget is redrawn first, so widgets refresh even when no sync is scheduled below.
	 */
	@Override
	public final void onUpdate(Context c, AppWidgetManager am, int[] ids) {
		for (var id : ids) WidgetUtils.updateWidget(c, am, id, getLayoutId());
		var prefs = new StudioStore(c);
		var workspace = WidgetUtils.currentWorkspace(prefs);
		// Con un estudio actual que lo permita, programar la sincronización y lanzarla si la última tiene más de 15 minutos.
		if (workspace == null || !prefs.isLinked(workspace.slug)) return;
		// Scheduling comes before the age check, so the periodic sync is registered even when no
		// immediate run happens.
		SyncWorker.schedulePeriodic(c);
		long age = System.currentTimeMillis() - prefs.lastSync(workspace.slug);
		// 15 * 60_000 is 900000 ms, so a sync from 16 minutes ago triggers a run and one from 10
		// minutes ago does not.
		if (age > 15 * 60_000) SyncWorker.enqueueNow(c);
	}

	/**
	 * Each subclass supplies the layout that all of its widgets are drawn with.
	 */
	public abstract int getLayoutId();
}
