/*
 * Stateless button handler that cancels its dialog and then restores AppState.menuEnabled to its
 * default; callers share the single instance.
 */
package app.core;

import android.content.DialogInterface;


public final class CancelResetClickListener
implements DialogInterface.OnClickListener {
    public static final CancelResetClickListener instance = new CancelResetClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // cancel() also fires any OnCancelListener set on the dialog.
        dialogInterface.cancel();
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
