package app.studio.ui;

import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.webkit.ValueCallback;

import app.garsalio.filmstudio.WebActivity;

import androidx.core.view.WindowInsetsControllerCompat;

import java.util.regex.Pattern;

/** Aplica los colores que devuelve la página al fondo del visor y a las barras del sistema. */
public final class ThemeColorCallback implements ValueCallback {
	public final WebActivity activite;
	public ThemeColorCallback(WebActivity activity) {
		activite = activity;
	}

	/**
	 * Expects text like "#112233|#445566": top color, then an optional bottom color.
	 */
	@Override
	public final void onReceiveValue(Object value) {
		var s = (String) value;
		if (s == null) {
			Pattern pattern = WebActivity.RGBA_PATTERN;
			return;
		}
		var activity = activite;
		// The renderer-crash handler sets webView to null, and a late result then changes nothing.
		if (activity.webView == null) return;
		// The result comes JSON-quoted, hence the quote removal. A limit of -1 keeps trailing
		// empty parts, so "#fff|" still yields two entries.
		var parts = s.replace("\"", "").split("\\|", -1);
		var top = parts.length > 0 ? WebActivity.parseRgbColor(parts[0]) : null;
		var bottom = parts.length > 1 ? WebActivity.parseRgbColor(parts[1]) : null;
		if (top == null && bottom == null) return;
		// When only the bottom parses, the previous top color is kept.
		int color = top != null ? top : activity.themeColor;
		// Un único color significa tinte sólido: barra superior e inferior del mismo color.
		int bar = bottom != null ? bottom : color;
		// Evitar reconstruir el fondo si no cambia nada.
		if (color == activity.themeColor && bar == activity.initialColor
				&& activity.contentFrame.getBackground() instanceof GradientDrawable) return;
		activity.themeColor = color;
		activity.initialColor = bar;
		// The four stops sit at 0, 1/3, 2/3 and 1. The top color fills the first third, blends
		// over the middle third, and the bottom color fills the last third.
		activity.contentFrame.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[]{color, color, bar, bar}));
		var w = activity.getWindow();
		activity.getWindow().getDecorView();
		int sdk = Build.VERSION.SDK_INT;
		// A light colour gets dark bar icons (light bars), on every API level.
		var controller = new WindowInsetsControllerCompat(w, w.getDecorView());
		controller.setAppearanceLightStatusBars(WebActivity.isDarkColor(color));
		controller.setAppearanceLightNavigationBars(WebActivity.isDarkColor(bar));
	}
}
