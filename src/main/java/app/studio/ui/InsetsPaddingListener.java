package app.studio.ui;

import android.view.View;

import compat.InsetsListener;
import compat.InsetsWrapper;

/** Suma al padding de la vista los márgenes del sistema que recibe (máscara 655). */
public final class InsetsPaddingListener implements InsetsListener {
	public final int paddingLeft, paddingTop, paddingRight, paddingBottom;
	public InsetsPaddingListener(int pl, int pt, int pr, int pb) {
		paddingLeft = pl;
		paddingTop = pt;
		paddingRight = pr;
		paddingBottom = pb;
	}

	/**
	 * Padding is built from the stored base values, not the current padding, so repeated inset
	 * passes do not keep adding up.
	 */
	@Override
	public final InsetsWrapper onApplyInsets(View v, InsetsWrapper i) {
		var b = i.impl.getInsets(655);
		v.setPadding(paddingLeft + b.left, paddingTop + b.top, paddingRight + b.right, paddingBottom + b.bottom);
		return InsetsWrapper.CONSUMED;
	}
}
