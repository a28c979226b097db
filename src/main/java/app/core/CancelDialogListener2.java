package app.core;

import android.content.DialogInterface;

public final class CancelDialogListener2 implements DialogInterface.OnCancelListener {
    public static final CancelDialogListener2 INSTANCE = new CancelDialogListener2();

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Any cancel, such as the back key, restores the default menu state.
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }

}
