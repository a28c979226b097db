/*
 * Shared dialog button handler that cancels the dialog and restores the menu-enabled flag to its
 * default value.
 */
package app.core;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public static final DialogDismissListener INSTANCE = new DialogDismissListener();

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
