package app.studio.ui;

import java.util.function.ToIntFunction;

/**
 * The kind picks which ThemePalette colour is returned. Several kinds read the same field, and any
 * kind from 25 up, or below 0, returns devices.
 */
public final class StudioIntExtractor implements ToIntFunction {
    public final int kind;

    public StudioIntExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public final int applyAsInt(Object obj) {
        ThemePalette studioCounts = (ThemePalette) obj;
        switch (this.kind) {
            case 0:
                return studioCounts.background;
            case 1:
                return studioCounts.surface;
            case 2:
                return studioCounts.border;
            case 3:
                return studioCounts.text;
            case 4:
                return studioCounts.text;
            case 5:
                return studioCounts.accent;
            case 6:
                return studioCounts.text;
            case 7:
                return studioCounts.accent;
            case 8:
                return studioCounts.bodyText;
            case 9:
                return studioCounts.text;
            case 10:
                return studioCounts.text;
            case 11:
                return studioCounts.secondaryText;
            case 12:
                return studioCounts.warning;
            case 13:
                return studioCounts.text;
            case 14:
                return studioCounts.warning;
            case 15:
                return studioCounts.bodyText;
            case 16:
                return studioCounts.text;
            case 17:
                return studioCounts.bodyText;
            case 18:
                return studioCounts.accent;
            case 19:
                return studioCounts.bodyText;
            case 20:
                return studioCounts.accent;
            case 21:
                return studioCounts.bodyText;
            case 22:
                return studioCounts.secondaryText;
            case 23:
                return studioCounts.text;
            case 24:
                return studioCounts.bodyText;
            default:
                return studioCounts.warning;
        }
    }
}
