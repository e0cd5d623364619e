package links;

/**
 * Maps the URL kind of StudioStore.urlKind to the viewer's action: 0 stay, 1 open the link's studio in the
 * app, 2 sign in, 3 intent: URI, 4 open outside. Blocked kinds give -1.
 */
public final class UrlActionResolver {
    public static int resolve(int kind) {
        switch (kind) {
            case 1: return 0;
            case 2: return 1;
            case 3: return 2;
            case 4: return 3;
            case 5:
            case 6: return 4;
            default: return -1;
        }
    }
}
