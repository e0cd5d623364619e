package app.studio.ui;

import java.util.List;

/** Grupo de estudios con su título y si se muestra desplegado. */
public final class ItemGroup {
	public final String title;
	public final boolean expanded;
	public final List items;
	public ItemGroup(String name, boolean expandible, List studios) {
		title = name;
		expanded = expandible;
		items = studios;
	}
}
