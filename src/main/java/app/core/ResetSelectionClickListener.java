/*
 * Shared dialog button listener that resets AppState.menuEnabled to its default value and does
 * nothing else.
 */
package app.core;

import android.content.DialogInterface;


public final class ResetSelectionClickListener implements DialogInterface.OnClickListener {
    public static final ResetSelectionClickListener instance = new ResetSelectionClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
