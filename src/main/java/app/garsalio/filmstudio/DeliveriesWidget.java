/*
 * Widget provider that only overrides getLayoutId, returning 3.
 */
package app.garsalio.filmstudio;

import app.studio.ui.SyncWidgetProvider;

public final class DeliveriesWidget extends SyncWidgetProvider { @Override public final int getLayoutId() { return 3; } }
