/*
 * Widget provider that only overrides getLayoutId, returning 2.
 */
package app.garsalio.filmstudio;

import app.studio.ui.SyncWidgetProvider;

public final class MoneyWidget extends SyncWidgetProvider { @Override public final int getLayoutId() { return 2; } }
