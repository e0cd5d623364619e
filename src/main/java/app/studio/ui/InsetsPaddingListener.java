/*
 * Keeps a view's base padding and, on each insets dispatch, sets the padding to that base plus the
 * system insets of mask 655, then returns the insets as consumed.
 */
package app.studio.ui;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/** Suma al padding de la vista los márgenes del sistema que recibe (máscara 655). */
public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
	public final int paddingLeft, paddingTop, paddingRight, paddingBottom;
	public InsetsPaddingListener(int pl, int pt, int pr, int pb) {
		paddingLeft = pl;
		paddingTop = pt;
		paddingRight = pr;
		paddingBottom = pb;
	}

	@Override
	public final WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat i) {
		var b = i.getInsets(655);
		// The stored base is added each time, not the current padding, so repeated dispatches do
		// not pile up.
		v.setPadding(paddingLeft + b.left, paddingTop + b.top, paddingRight + b.right, paddingBottom + b.bottom);
		return WindowInsetsCompat.CONSUMED;
	}
}
