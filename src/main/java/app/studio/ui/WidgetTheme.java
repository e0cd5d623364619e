package app.studio.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import app.garsalio.filmstudio.R;

import java.util.function.ToIntFunction;

/** Colores de los widgets y avisos: la paleta de día y la de noche de un tema. */
public final class WidgetTheme {
	public final ThemePalette light;
	public final ThemePalette dark;
	public final int iconSize;

	public WidgetTheme(ThemePalette light, ThemePalette dark, int iconSize) {
		this.light = light;
		this.dark = dark;
		this.iconSize = iconSize;
	}

	public static WidgetTheme create(Context context, String themeKey, String mode) {
		ThemePalette[] pair = WidgetUtils.themePair(themeKey, mode);
		return new WidgetTheme(pair[0], pair[1], WidgetUtils.dpToPx(context, 48));
	}

	public static boolean isNightMode(Context context) {
		return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
	}

	/** El icono grande de los avisos: un círculo liso del color de acento. */
	public static Bitmap renderIcon(Context context, ThemePalette palette, int size) {
		if (size <= 0) return null;
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(palette.accent);
		new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return bitmap;
	}

	/** Borde y relleno de una tarjeta; las interiores van sobre la superficie, las de fuera sobre el fondo. */
	public void bindCard(RemoteViews views, int borderId, int fillId, boolean inner) {
		bindColor(views, borderId, "setColorFilter", new StudioIntExtractor(2));
		bindColor(views, fillId, "setColorFilter", new StudioIntExtractor(inner ? 1 : 0));
	}

	/** From API 31 the launcher picks the day or night colour itself; before, the day colour is used. */
	public void bindColor(RemoteViews views, int id, String method, ToIntFunction<ThemePalette> slot) {
		if (Build.VERSION.SDK_INT >= 31) views.setColorInt(id, method, slot.applyAsInt(light), slot.applyAsInt(dark));
		else views.setInt(id, method, slot.applyAsInt(light));
	}

	/** With the flag set, an empty text hides its view. */
	public void bindText(RemoteViews views, int id, String text, boolean hideEmpty) {
		views.setTextViewText(id, text);
		if (hideEmpty) views.setViewVisibility(id, text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
	}

	public void bindHeader(Context context, RemoteViews views, String text) {
		bindText(views, R.id.w_head, text, false);
		bindColor(views, R.id.w_head, "setTextColor", new StudioIntExtractor(5));
	}
}
