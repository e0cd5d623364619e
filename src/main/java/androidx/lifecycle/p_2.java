package androidx.lifecycle;

/** Marker interface of the app's activity base; it declares no members. */
public interface p_2 {
}
