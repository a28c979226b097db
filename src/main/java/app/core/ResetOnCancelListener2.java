package app.core;

import android.content.DialogInterface;

public final class ResetOnCancelListener2 implements DialogInterface.OnCancelListener {
    public static final ResetOnCancelListener2 INSTANCE = new ResetOnCancelListener2();

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Cancelling the dialog restores the menu to its default state.
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
