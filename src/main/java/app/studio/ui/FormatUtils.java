/*
 * Turns raw dates, times, prices and sync timestamps into short Spanish display texts. Every
 * method is static, shares the es-ES locale, and uses the two abbreviation tables for day and
 * month names. formatTime and parseDate return an empty string or null for bad or missing input
 * instead of throwing.
 */
package app.studio.ui;

import java.time.LocalDate;
import java.util.Locale;

/** Formatos de fechas, horas y precios en español. */
public abstract class FormatUtils {
	/** Español para las fechas, precios y tiempos que lee la gente. */
	public static final Locale LOCALE = Locale.forLanguageTag("es-ES");

	public static final String[] MONTH_ABBREVIATIONS = new String[]{"ene", "feb", "mar", "abr", "may", "jun",
			"jul", "ago", "sept", "oct", "nov", "dic"};
	public static final String[] WEEKDAY_ABBREVIATIONS = new String[]{"lun", "mar", "mié", "jue", "vie", "sáb",
			"dom"};
	public static String formatTime(String valu) {
		// The value needs one or two hour digits, a colon and two minute digits, and anything
		// after that is dropped, so "9:05:30" gives "09:05".
		if (valu != null && valu.matches("^\\d{1,2}:\\d{2}.*")) {
			var parts = valu.split(":");
			return String.format(LOCALE, "%02d:%s", Integer.parseInt(parts[0]), parts[1].substring(0, 2));
		}
		return "";
	}
	public static String formatRelativeDay(LocalDate day, LocalDate today) {
		long gap = java.time.temporal.ChronoUnit.DAYS.between(today, day);
		// gap is day minus today, so a past day is negative. Anything further than one day either
		// way falls to the weekday, day and month form, as in "sáb 7 jun".
		if (gap == 0) return "Hoy";
		if (gap == 1) return "Mañana";
		if (gap == -1) return "Ayer";
		return WEEKDAY_ABBREVIATIONS[day.getDayOfWeek().getValue() - 1] + " " + day.getDayOfMonth() + " "
				+ MONTH_ABBREVIATIONS[day.getMonthValue() - 1];
	}
	public static String formatPrice(double n) {
		var amount = java.math.BigDecimal.valueOf(n).setScale(2, java.math.RoundingMode.HALF_UP);
		boolean negative = amount.signum() < 0;
		var text = amount.abs().toPlainString();
		int dot = text.indexOf('.');
		var whole = text.substring(0, dot);
		var cents = text.substring(dot + 1);
		var thousands = new StringBuilder();
		// Example: 1234567.5 becomes "1234567.50", and dots go before indexes 1 and 4, giving
		// "1.234.567,50 €". A value that rounds to 0.00 has signum 0 and gets no minus sign.
		for (int index = 0; index < whole.length(); index++) {
			// Agrupar el entero de derecha a izquierda con puntos, estilo del idioma español.
			if (index > 0 && (whole.length() - index) % 3 == 0) thousands.append('.');
			thousands.append(whole.charAt(index));
		}
		return (negative ? "-" : "") + thousands + "," + cents + " €";
	}
	public static String formatTimeRange(String starting, String end) {
		var from = formatTime(starting);
		var until = formatTime(end);
		if (from.isEmpty()) return "";
		return until.isEmpty() ? from : from + "–" + until;
	}
	public static LocalDate parseDate(String valu) {
		try {
			if (valu == null || valu.length() < 10) return null;
			return LocalDate.parse(valu.substring(0, 10));
		} catch (Exception tiempo) {
			return null;
		}
	}
	/** Texto del estado de los datos: cuándo se actualizaron y si no hay conexión. */
	public static String formatStatus(long completedAt, boolean batteryIllnesOrLoading, long at,
			java.time.ZoneId zone) {
		if (completedAt <= 0) return batteryIllnesOrLoading ? "Sin conexión" : "Sin datos todavía";
		var completed = java.time.LocalDateTime.ofInstant(
				java.time.Instant.ofEpochMilli(completedAt), zone);
		var today = java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(at), zone)
				.toLocalDate();
		// days counts calendar dates in zone from the completion to at. Online on the same day
		// this gives "Actualizado a las 09:15", and a day later "Datos de ayer, 21:30". Offline,
		// "Sin conexión · datos " goes before the same time text.
		long days = java.time.temporal.ChronoUnit.DAYS.between(completed.toLocalDate(), today);
		String time = "";
		if (days == 0L) time = "de las " + java.time.format.DateTimeFormatter
				.ofPattern("HH:mm", LOCALE).format(completed);
		else if (days == 1) time = "de ayer, " + java.time.format.DateTimeFormatter
				.ofPattern("HH:mm", LOCALE).format(completed);
		else time = "del " + completed.getDayOfMonth() + " " + MONTH_ABBREVIATIONS[completed.getMonthValue() - 1];
		if (batteryIllnesOrLoading) return "Sin conexión · datos " + time;
		return days == 0 ? "Actualizado a las " + java.time.format.DateTimeFormatter
				.ofPattern("HH:mm", LOCALE).format(completed) : "Datos " + time;
	}
}
