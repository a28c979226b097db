package app.core;

import android.content.DialogInterface;


/**
 * Shared stateless cancel listener.
 */
public final class ResetFlagOnCancelListener2 implements DialogInterface.OnCancelListener {
    public static final ResetFlagOnCancelListener2 INSTANCE = new ResetFlagOnCancelListener2();

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Cancelling restores the menu flag to its default.
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
