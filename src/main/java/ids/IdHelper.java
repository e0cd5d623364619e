package ids;

/** The part of a shortcut's PendingIntent that tells its slot apart from the others. */
public final class IdHelper {
    public static String requestCode(int row, String prefix) {
        return prefix + row;
    }
}
