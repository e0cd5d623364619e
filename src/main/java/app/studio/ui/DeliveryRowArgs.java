package app.studio.ui;

import android.content.Context;

import java.time.LocalDate;

/**
 * Which constructor is used sets the kind: (theme, today, ...) is kind 0, shoot rows; (today, theme,
 * ...) is kind 1, delivery rows.
 */
public final class DeliveryRowArgs {
	public final int kind;
	public final LocalDate date;
	public final Context context;
	public final Studio film;
	public final int index;

	public DeliveryRowArgs(WidgetTheme theme, LocalDate today, Context context, Studio studio, int widgetId) {
		this(0, today, context, studio, widgetId);
	}

	public DeliveryRowArgs(LocalDate today, WidgetTheme theme, Context context, Studio studio, int widgetId) {
		this(1, today, context, studio, widgetId);
	}

	private DeliveryRowArgs(int kind, LocalDate today, Context context, Studio studio, int widgetId) {
		this.kind = kind;
		this.date = today;
		this.context = context;
		this.film = studio;
		this.index = widgetId;
	}
}
