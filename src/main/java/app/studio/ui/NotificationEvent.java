package app.studio.ui;

/** Un aviso que manda el servidor al sincronizar; createdAt va en segundos. */
public final class NotificationEvent {
	public long id;
	public String channel = "", title = "", body = "", publicTitle = "", publicBody = "", target = "";
	public long createdAt;
}
