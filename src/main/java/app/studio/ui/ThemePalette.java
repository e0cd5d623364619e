/*
 * An immutable bundle of one theme's values: its key, whether it is dark, nine colour ints, a font
 * family and a corner radius. WidgetTheme pairs a light palette with a dark one, and its bindColor
 * reads the same colour slot from each.
 */
package app.studio.ui;

/** Colores, letra y radio de un tema de la app y de sus widgets. */
public final class ThemePalette {
	public final String key;
	public final boolean dark;
	/**
	 * Packed ARGB ints, as Paint.setColor and the RemoteViews colour setters take them; renderIcon
	 * fills its circle with accent.
	 */
	public final int background, surface, border, text, bodyText, secondaryText, accent, onAccent, warning;
	public final String fontFamily;
	public final int radius;

	public ThemePalette(String key, boolean dark, int background, int surface, int border, int text, int bodyText,
			int secondaryText, int accent, int onAccent, int warning, String fontFamily, int radius) {
		this.key = key;
		this.dark = dark;
		this.background = background;
		this.surface = surface;
		this.border = border;
		this.text = text;
		this.bodyText = bodyText;
		this.secondaryText = secondaryText;
		this.accent = accent;
		this.onAccent = onAccent;
		this.warning = warning;
		this.fontFamily = fontFamily;
		this.radius = radius;
	}
}
