/*
 * Holds one saved studio's ten text fields and converts them to and from a flat JSON object.
 * toJson and fromJson must use the same keys, and some keys differ from the field names: "tz" for
 * timezone, and snake_case such as "accent_light". Because fromJson reads every key with "" as the
 * fallback, an entry that lacks a key still loads.
 */
package app.studio.ui;

import org.json.JSONException;
import org.json.JSONObject;

/** Un estudio guardado en este móvil; los textos desconocidos quedan en "". */
public final class Studio {
	public String slug = "", name = "", accentLight = "", accentDark = "", timezone = "", userName = "", role = "",
			level = "", theme = "", deviceId = "";

	/** El nombre del estudio, o su dirección corta cuando no tiene nombre. */
	public String displayName() {
		// Falls back to the slug when the name is null or empty; for example, name "" and slug
		// "demo" give "demo".
		return name == null || name.isEmpty() ? slug : name;
	}

	public JSONObject toJson() {
		try {
			return new JSONObject().put("slug", slug).put("name", name).put("accent_light", accentLight)
					.put("accent_dark", accentDark).put("tz", timezone).put("user_name", userName).put("role", role)
					.put("level", level).put("theme", theme).put("device_id", deviceId);
		} catch (JSONException e) {
			// The checked JSONException is rethrown unchecked, so callers such as StudioStore.save
			// need no handler.
			throw new IllegalStateException(e);
		}
	}

	public static Studio fromJson(JSONObject json) {
		Studio studio = new Studio();
		// A missing key becomes "" rather than null, so code comparing fields with equals, as
		// StudioStore.find does with slug, gets no null field from here.
		studio.slug = json.optString("slug", "");
		studio.name = json.optString("name", "");
		studio.accentLight = json.optString("accent_light", "");
		studio.accentDark = json.optString("accent_dark", "");
		studio.timezone = json.optString("tz", "");
		studio.userName = json.optString("user_name", "");
		studio.role = json.optString("role", "");
		studio.level = json.optString("level", "");
		studio.theme = json.optString("theme", "");
		studio.deviceId = json.optString("device_id", "");
		return studio;
	}
}
