package app.garsalio.filmstudio;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import app.studio.ui.BrowserPackages;
import app.studio.ui.StudioStore;
import app.studio.ui.WidgetUtils;

import java.util.HashSet;
import java.util.Set;

/** Eventos de sistema tras los que se vuelven a programar las alarmas y a actualizar los widgets.
 *
 * - MY_PACKAGE_REPLACED: se cierran las ventanas cuyo identificador no quedó
 *   registrado (SharedPreferences fs-tasks) en esta misma instalación.
 * - BOOT_COMPLETED: se cierran las ventanas cuya actividad superior es de otro
 *   paquete que no está en BrowserPackages. */
public final class SystemReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context contexto, Intent intent) {
        final String accion = intent.getAction();
        // A broadcast without an action does nothing.
        if (accion == null) return;
        switch (accion) {
            case Intent.ACTION_LOCALE_CHANGED:
            case Intent.ACTION_TIMEZONE_CHANGED:
            case Intent.ACTION_TIME_CHANGED:
            case Intent.ACTION_BOOT_COMPLETED:
            case Intent.ACTION_DATE_CHANGED:
            case Intent.ACTION_MY_PACKAGE_REPLACED:
                // Both task cleanups run before the check below, so they happen even when nothing
                // else is refreshed.
                if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(accion)) cerrarVentanasViejas(contexto);
                if (Intent.ACTION_BOOT_COMPLETED.equals(accion)) quitarNavegadoresViejos(contexto);
                // Channels, alarms, widgets and sync are set up again only when linked() of StudioStore
                // returns a non-empty result.
                if (!new StudioStore(contexto).linked().isEmpty()) {
                    WidgetUtils.createChannels(contexto);
                    WidgetUtils.scheduleAlarms(contexto);
                    WidgetUtils.updateAllWidgets(contexto);
                    SyncWorker.enqueueNow(contexto);
                    SyncWorker.schedulePeriodic(contexto);
                }
                break;
        }
    }

    // al encender: se cierran las tareas con otro paquete encima que no esté en la lista
    private static void quitarNavegadoresViejos(Context contexto) {
        int cerradas = 0;
        try {
            final ActivityManager am = contexto.getSystemService(ActivityManager.class);
            // If the ActivityManager is null or getAppTasks throws, the outer catch only logs it
            // and no task is closed.
            for (ActivityManager.AppTask t : am.getAppTasks()) {
                try {
                    ActivityManager.RecentTaskInfo info = t.getTaskInfo();
                    String tope = info.topActivity == null ? null : info.topActivity.getPackageName();
                    String mio = contexto.getPackageName();
                    // sin tope conocido o con la propia app encima, la tarea se deja
                    if (tope == null || mio.equals(tope)) continue;
                    if (BrowserPackages.PACKAGES.contains(tope)) continue;
                    t.finishAndRemoveTask();
                    // The count is used only for the log line.
                    cerradas++;
                } catch (RuntimeException ignorada) {
                    // una tarea que falla no impide mirar la siguiente
                }
            }
        } catch (RuntimeException e) {
            Log.w("FilmStudio", "No se pudieron mirar las ventanas de FilmStudio", e);
        }
        if (cerradas > 0) Log.i("FilmStudio", cerradas + " ventanas con otro navegador cerradas al encender");
    }

    // tras una actualización: solo siguen las tareas registradas en esta instalación
    // o con la propia app encima
    private static void cerrarVentanasViejas(Context contexto) {
        final SharedPreferences prefs = contexto.getSharedPreferences("fs-tasks", 0);
        // If nothing was stored or lastUpdateTime can't be read, the ids set stays empty. Every
        // task without the app on top is then closed.
        long instalado = prefs.getLong("install", 0);
        Set<String> guardadas = prefs.getStringSet("ids", null);
        long visto;
        try {
            visto = contexto.getPackageManager().getPackageInfo(contexto.getPackageName(), 0).lastUpdateTime;
        } catch (Exception e) {
            visto = 0;
        }
        // los identificadores guardados solo valen si son de esta misma instalación
        Set<String> ids = (visto != 0 && instalado == visto && guardadas != null)
            ? new HashSet<>(guardadas)
            : new HashSet<>();
        int cerradas = 0;
        int vivas = 0;
        try {
            final ActivityManager am = contexto.getSystemService(ActivityManager.class);
            for (ActivityManager.AppTask t : am.getAppTasks()) {
                try {
                    ActivityManager.RecentTaskInfo info = t.getTaskInfo();
                    // From Q on the task is matched by taskId, before that by persistentId. Ids
                    // are compared as decimal strings, so task 42 matches "42".
                    int id = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? info.taskId : info.persistentId;
                    String tope = info.topActivity == null ? null : info.topActivity.getPackageName();
                    String pkg = contexto.getPackageName();
                    // Unlike at boot, a task with no known top activity is closed here unless its
                    // id was saved.
                    if (!ids.contains(String.valueOf(id)) && !pkg.equals(tope)) {
                        t.finishAndRemoveTask();
                        cerradas++;
                    } else {
                        vivas++;
                    }
                } catch (RuntimeException ignorada) {
                    // una tarea que falla no impide mirar la siguiente
                }
            }
        } catch (RuntimeException e) {
            Log.w("FilmStudio", "No se pudieron mirar las ventanas de FilmStudio", e);
        }
        Log.i("FilmStudio", "Actualizada a 1.0.4 (10004): " + cerradas + " ventanas de antes cerradas, "
            + vivas + " de esta versión");
    }
}
