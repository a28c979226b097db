package app.core;

import android.content.DialogInterface;

public final class CancelClickListener7 implements DialogInterface.OnClickListener {
    public static final CancelClickListener7 INSTANCE = new CancelClickListener7();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Cancelling closes the dialog, and the menu state returns to its default.
        dialog.cancel();
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }

}
