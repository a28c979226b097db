/*
 * Stateless button handler, identical in effect to CancelResetClickListener: it cancels the dialog
 * and restores AppState.menuEnabled to its default.
 */
package app.core;

import android.content.DialogInterface;


public final class CancelResetDialogListener
implements DialogInterface.OnClickListener {
    public static final CancelResetDialogListener instance = new CancelResetDialogListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
