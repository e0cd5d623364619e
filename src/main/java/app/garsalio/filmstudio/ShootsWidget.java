/*
 * Widget provider that only overrides getLayoutId, returning 1.
 */
package app.garsalio.filmstudio;

import app.studio.ui.SyncWidgetProvider;

public final class ShootsWidget extends SyncWidgetProvider { @Override public final int getLayoutId() { return 1; } }
