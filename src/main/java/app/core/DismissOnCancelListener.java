/*
 * When the dialog is cancelled, dismisses the stored AlertDialog and sets AppState.menuEnabled
 * back to AppState.menuEnabledDefault, the same restore the OK and edit-playlist listeners
 * perform.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;


public final class DismissOnCancelListener implements DialogInterface.OnCancelListener
{
    public final AlertDialog dialog;
    
    public DismissOnCancelListener(final AlertDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        final AlertDialog dialog = this.dialog;
        dialog.dismiss();
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
