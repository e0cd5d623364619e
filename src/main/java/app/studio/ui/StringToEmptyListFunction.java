package app.studio.ui;

import java.util.ArrayList;
import java.util.function.Function;

/** Devuelve una lista nueva y vacía para cualquier clave de texto. */
public final class StringToEmptyListFunction implements Function {
	/**
	 * The key is ignored. A new list is returned on every call, so no two keys share one.
	 */
	@Override
	public final Object apply(Object obj) {
		var key = (String) obj;
		return new ArrayList<>();
	}
}
