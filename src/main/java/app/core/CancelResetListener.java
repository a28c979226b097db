/*
 * Shared stateless listener that, whenever a dialog is cancelled (for example with the back key),
 * sets AppState.menuEnabled back to AppState.menuEnabledDefault.
 */
package app.core;

import android.content.DialogInterface;

public final class CancelResetListener implements DialogInterface.OnCancelListener {
    public static final CancelResetListener INSTANCE = new CancelResetListener();

    @Override
    public final void onCancel(DialogInterface dialog) {
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
