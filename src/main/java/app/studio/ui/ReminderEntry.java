package app.studio.ui;

import java.time.Instant;

/** Un recordatorio de rodaje: se programa para at, o se muestra ya cuando now es true. */
public final class ReminderEntry {
	public final String key;
	public final String shoot;
	public final boolean eve;
	public final Instant at;
	public final boolean now;

	public ReminderEntry(String key, String shoot, boolean eve, Instant at, boolean now) {
		this.key = key;
		this.shoot = shoot;
		this.eve = eve;
		this.at = at;
		this.now = now;
	}
}
