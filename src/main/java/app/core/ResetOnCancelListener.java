/*
 * A shared, stateless cancel listener used through INSTANCE that only restores
 * AppState.menuEnabled to AppState.menuEnabledDefault.
 */
package app.core;

import android.content.DialogInterface;


public final class ResetOnCancelListener implements DialogInterface.OnCancelListener {
    public static final ResetOnCancelListener INSTANCE = new ResetOnCancelListener();

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
