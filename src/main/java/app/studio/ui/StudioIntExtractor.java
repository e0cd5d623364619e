/*
 * Reads one colour int out of a ThemePalette, acting as a ToIntFunction whose kind number picks
 * the field.
 */
package app.studio.ui;

import java.util.function.ToIntFunction;

/**
 * The kind picks which ThemePalette colour is returned. Several kinds read the same field, and any
 * kind from 25 up, or below 0, returns warning.
 */
public final class StudioIntExtractor implements ToIntFunction {
    /**
     * 0 is background, 1 surface and 2 border; text for 3, 4, 6, 9, 10, 13, 16 and 23; accent for
     * 5, 7, 18 and 20; bodyText for 8, 15, 17, 19, 21 and 24; secondaryText for 11 and 22; warning
     * for 12 and 14.
     */
    public final int kind;

    public StudioIntExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public final int applyAsInt(Object obj) {
        // The interface is raw, so the compiler cannot check the argument; anything that is not a
        // ThemePalette fails here with ClassCastException.
        ThemePalette palette = (ThemePalette) obj;
        switch (this.kind) {
            case 0:
                return palette.background;
            case 1:
                return palette.surface;
            case 2:
                return palette.border;
            case 3:
                return palette.text;
            case 4:
                return palette.text;
            case 5:
                return palette.accent;
            case 6:
                return palette.text;
            case 7:
                return palette.accent;
            case 8:
                return palette.bodyText;
            case 9:
                return palette.text;
            case 10:
                return palette.text;
            case 11:
                return palette.secondaryText;
            case 12:
                return palette.warning;
            case 13:
                return palette.text;
            case 14:
                return palette.warning;
            case 15:
                return palette.bodyText;
            case 16:
                return palette.text;
            case 17:
                return palette.bodyText;
            case 18:
                return palette.accent;
            case 19:
                return palette.bodyText;
            case 20:
                return palette.accent;
            case 21:
                return palette.bodyText;
            case 22:
                return palette.secondaryText;
            case 23:
                return palette.text;
            case 24:
                return palette.bodyText;
            default:
                return palette.warning;
        }
    }
}
