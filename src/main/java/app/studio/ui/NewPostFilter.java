/*
 * Filters notification events against the store's "posted" set, keyed by studio slug and event id.
 * test answers true for an event already recorded and false for one it has just added and saved.
 */
package app.studio.ui;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;

/** Descarta los elementos ya anunciados y registra los nuevos. */
public final class NewPostFilter implements Predicate {
	public final StudioStore prefs;
	public final Studio item;
	public NewPostFilter(StudioStore a0, Studio studio) {
		prefs = a0;
		item = studio;
	}

	@Override
	public final boolean test(Object obj) {
		var release = (NotificationEvent) obj;
		var a0 = prefs;
		var workspace = item.slug;
		long filmId = release.id;
		var key = workspace + ":" + filmId;
		boolean fresh;
		// Locking the store keeps two concurrent tests from reading the same set and saving over
		// each other's new key.
		synchronized (a0) {
			Set<String> ids = a0.stringSet("posted");
			if (!ids.add(key)) fresh = false;
			else {
				// Conservar solo las 300 claves más recientes.
				List<String> entries = new ArrayList<>(ids);
				// With 301 keys, only the last 300 in the set's iteration order are written back.
				if (entries.size() > 300) entries = entries.subList(entries.size() - 300, entries.size());
				ids = new LinkedHashSet<>(entries);
				((SharedPreferences) a0.b).edit().putString("posted", new JSONArray(ids).toString()).apply();
				fresh = true;
			}
		}
		return !fresh;
	}
}
