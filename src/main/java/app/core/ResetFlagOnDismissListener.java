/*
 * Stateless dismiss listener that restores AppState.menuEnabled to its default; Android calls it
 * on every dismissal, whether by cancel, a button or dismiss().
 */
package app.core;

import android.content.DialogInterface;


public final class ResetFlagOnDismissListener
implements DialogInterface.OnDismissListener {
    public static final ResetFlagOnDismissListener instance = new ResetFlagOnDismissListener();

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
