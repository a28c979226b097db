/*
 * Handles a dialog button click by cancelling the dialog and resetting AppState.menuEnabled to
 * AppState.menuEnabledDefault, so the menu works again after the dialog closes. INSTANCE is shared
 * because the listener holds no state.
 */
package app.core;

import android.content.DialogInterface;


public final class CancelDialogClick implements DialogInterface.OnClickListener {
    public static final CancelDialogClick INSTANCE = new CancelDialogClick();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
