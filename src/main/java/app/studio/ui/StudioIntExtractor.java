package app.studio.ui;

import java.util.function.ToIntFunction;

/**
 * The kind picks which StudioCounts field is returned. Several kinds read the same field, and any
 * kind from 25 up, or below 0, returns devices.
 */
public final class StudioIntExtractor implements ToIntFunction {
    public final int kind;

    public StudioIntExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public final int applyAsInt(Object obj) {
        StudioCounts studioCounts = (StudioCounts) obj;
        switch (this.kind) {
            case 0:
                return studioCounts.films;
            case 1:
                return studioCounts.shoots;
            case 2:
                return studioCounts.clients;
            case 3:
                return studioCounts.pieces;
            case 4:
                return studioCounts.pieces;
            case 5:
                return studioCounts.invoices;
            case 6:
                return studioCounts.pieces;
            case 7:
                return studioCounts.invoices;
            case 8:
                return studioCounts.budgets;
            case 9:
                return studioCounts.pieces;
            case 10:
                return studioCounts.pieces;
            case 11:
                return studioCounts.expenses;
            case 12:
                return studioCounts.devices;
            case 13:
                return studioCounts.pieces;
            case 14:
                return studioCounts.devices;
            case 15:
                return studioCounts.budgets;
            case 16:
                return studioCounts.pieces;
            case 17:
                return studioCounts.budgets;
            case 18:
                return studioCounts.invoices;
            case 19:
                return studioCounts.budgets;
            case 20:
                return studioCounts.invoices;
            case 21:
                return studioCounts.budgets;
            case 22:
                return studioCounts.expenses;
            case 23:
                return studioCounts.pieces;
            case 24:
                return studioCounts.budgets;
            default:
                return studioCounts.devices;
        }
    }
}
