package app.garsalio.filmstudio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import androidx.core.app.NotificationManagerCompat
import app.studio.ui.StudioHosts
import app.studio.ui.WidgetUtils
import org.json.JSONArray
import org.json.JSONObject

/**
 * El toque "visto" de una notificación. Cancela sólo la notificación del grupo (por `nid`)
 * y confirma el visto contra la API con WorkManager.
 */
class SeenReceiver : BroadcastReceiver() {

    class Work(appContext: Context, params: WorkerParameters) : Worker(appContext, params) {
        override fun doWork(): Result {
            val slug = inputData.getString("slug")
            val ids = inputData.getLongArray("ids")
            val prefs = applicationContext.getSharedPreferences("fs_store", Context.MODE_PRIVATE)
            val token = slug?.let { WidgetUtils.decrypt(prefs.getString("token:$it", null)) }
            // Missing input or no stored token for "token:<slug>" ends as success, since retrying
            // could not make the data appear.
            if (slug == null || token == null || ids == null) return Result.success()
            val body = JSONObject().apply {
                try {
                    put("ids", JSONArray().apply { ids.forEach { put(it) } })
                } catch (e: Exception) {
                    // Un fallo aquí deja el cuerpo vacío.
                }
            }
            val res = WidgetUtils.request(StudioHosts(), slug, "POST", "/api/device/seen", token, body)
            // Sólo 0, 429 y 5xx se reintentan, y como mucho hasta el quinto intento;
            // cualquier otro código da el trabajo por terminado.
            val shouldRetry = res.code == 0 || (res.code >= 500) || res.code == 429
            return when {
                !shouldRetry -> Result.success()
                runAttemptCount >= 5 -> Result.success()
                else -> Result.retry()
            }
        }
    }

    companion object {
        @JvmStatic
        fun scheduleSeen(context: Context, slug: String, ids: LongArray) {
            // An empty id list or a slug that fails SUBDOMAIN_PATTERN enqueues nothing, so the
            // worker only ever receives a validated slug.
            if (ids.isEmpty() || !StudioHosts.SUBDOMAIN_PATTERN.matcher(slug).matches()) return
            val input = workDataOf("slug" to slug, "ids" to ids)
            val work = OneTimeWorkRequestBuilder<Work>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInputData(input).build()
            WorkManager.getInstance(context).enqueue(work)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "app.example.filmstudio.SEEN") return
        // Without a "nid" extra the id is 0, so cancel targets notification id 0.
        val nid = intent.getIntExtra("nid", 0)
        val slug = intent.getStringExtra("slug")
        val ids = intent.getLongArrayExtra("ids")
        // Siempre cancelar la notificación del grupo, incluso si el trabajo es inválido
        // o ignorado — el tap siempre debe borrar su notificación y sólo la suya.
        NotificationManagerCompat.from(context).cancel(null, nid)
        // Per-id cancelling and the API call need both a slug and a non-empty id list; the group
        // cancel above does not.
        if (slug != null && ids != null && ids.isNotEmpty()) {
            WidgetUtils.cancelNotifications(context, slug, ids)
            scheduleSeen(context, slug, ids)
        }
    }
}
