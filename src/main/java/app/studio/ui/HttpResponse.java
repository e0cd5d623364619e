package app.studio.ui;

import org.json.JSONObject;

/** Respuesta de una solicitud HTTP. */
public final class HttpResponse {
	public int code;
	public Object body;
	public HttpResponse(int statusCode, String b) {
		code = statusCode;
		// The text is kept parsed, as request() keeps it: a JSONObject, or null for any other text.
		try { body = b != null && b.startsWith("{") ? new JSONObject(b) : null; } catch (Exception e) { body = null; }
	}
	/**
	 * Success needs status 200 and a body whose "ok" field is true. A null body counts as failure.
	 */
	public boolean isSuccess() {
		if (code != 200) return false;
		var json = (JSONObject) body;
		return json != null && json.optBoolean("ok", false);
	}

	public HttpResponse() {}
}
