/*
 * Widget provider that only overrides getLayoutId, returning 4.
 */
package app.garsalio.filmstudio;

import app.studio.ui.SyncWidgetProvider;

public final class ShortcutsWidget extends SyncWidgetProvider { @Override public final int getLayoutId() { return 4; } }
