package app.studio.ui;

/** Un rodaje del resumen del estudio. */
public final class ShootEntry {
	public String id = "", date = "", timeStart = "", title = "", client = "", location = "", status = "";
}
