/*
 * Stateless dismiss listener, shared through its single static instance, that restores
 * AppState.menuEnabled to its default when a dialog closes.
 */
package app.core;

import android.content.DialogInterface;


public final class DismissResetListener implements DialogInterface.OnDismissListener {
    public static final DismissResetListener instance = new DismissResetListener();

    @Override
    public final void onDismiss(DialogInterface dialog) {
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
