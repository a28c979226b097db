package app.core;

import android.content.DialogInterface;

public final class CancelResetListener2 implements DialogInterface.OnCancelListener {
    public static final CancelResetListener2 INSTANCE = new CancelResetListener2();

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Restores the default menu state when a dialog is dismissed by cancel.
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
