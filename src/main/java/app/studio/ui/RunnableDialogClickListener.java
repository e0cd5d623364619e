package app.studio.ui;

import android.content.DialogInterface;

import app.garsalio.filmstudio.StudioActivity;

import tasks.LinkTask;

/** Listener reutilizable para botones de cuadros de diálogo: ejecuta la tarea recibida. */
public final class RunnableDialogClickListener implements android.content.DialogInterface.OnClickListener {
	public final LinkTask action;
	public RunnableDialogClickListener(LinkTask runnable) {
		action = runnable;
	}

	/**
	 * Runs the task on the thread that delivers the dialog click. The dialog and the button index
	 * are ignored.
	 */
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		int noFlags = StudioActivity.NO_FLAGS;
		action.run();
	}
}
