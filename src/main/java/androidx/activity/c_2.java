/*
 * Zero-arity Kotlin Lambda with a shared static instance in e.
 */
package androidx.activity;

import kotlin.jvm.internal.Lambda;

public final class c_2 extends Lambda {
    public static final c_2 e = new c_2();

    public c_2() {
        super(0);
    }
}
