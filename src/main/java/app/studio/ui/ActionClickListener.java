/*
 * Handles two kinds of button tap, chosen by kind. Kind 0 asks the user to confirm removing a
 * studio from this phone and runs a LinkTask only on confirmation. Any other kind asks the
 * launcher to pin the widget whose provider class is in payload, and shows a hint toast when it
 * cannot.
 */
package app.studio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.Toast;

import app.garsalio.filmstudio.R;
import app.garsalio.filmstudio.SettingsActivity;

import tasks.LinkTask;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * 0 expects payload to be a Studio and every other value expects a widget provider Class; a
     * mismatched payload fails with ClassCastException in onClick.
     */
    public final int kind;
    public final Activity context;
    public final Object payload;

    public ActionClickListener(Activity context, Object payload, int kind) {
        this.kind = kind;
        this.context = context;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        Object object = this.payload;
        Activity activity = this.context;
        switch (this.kind) {
            case 0:
                SettingsActivity settingsActivity = (SettingsActivity) activity;
                Studio studio = (Studio) object;
                int i = SettingsActivity.NO_FLAGS;
                // Built before the dialog but run only if the user taps Quitar, through
                // RunnableDialogClickListener; Cancelar has a null listener and just closes.
                LinkTask linkTask = new LinkTask(4, settingsActivity, studio);
                new AlertDialog.Builder(settingsActivity).setTitle("¿Quitar " + studio.displayName() + " de este móvil?").setMessage("Se desvincula este móvil: sus widgets y avisos dejan de actualizarse. Tus datos del estudio no se tocan.").setNegativeButton("Cancelar", null).setPositiveButton("Quitar", new RunnableDialogClickListener(linkTask)).show();
                return;
            default:
                Class cls = (Class) object;
                // getSystemService can return null, so the pin request is tried only when a
                // manager exists and reports support.
                AppWidgetManager appWidgetManager = activity.getSystemService(AppWidgetManager.class);
                boolean isRequestPinAppWidgetSupported = appWidgetManager != null && appWidgetManager.isRequestPinAppWidgetSupported();
                // Fall back to the hint when pinning is unsupported or refused
                if (isRequestPinAppWidgetSupported ? !appWidgetManager.requestPinAppWidget(new ComponentName(activity, (Class<?>) cls), null, null) : true) {
                    // Toast duration 1 is LENGTH_LONG.
                    Toast.makeText(activity, R.string.widgets_body, 1).show();
                    return;
                }
                return;
        }
    }
}
