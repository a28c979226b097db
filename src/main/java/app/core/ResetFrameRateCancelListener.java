/*
 * Cancel listener that restores AppState.menuEnabled to menuEnabledDefault; one shared stateless
 * instance is exposed.
 */
package app.core;

import android.content.DialogInterface;


public final class ResetFrameRateCancelListener implements DialogInterface.OnCancelListener {
    public static final ResetFrameRateCancelListener instance = new ResetFrameRateCancelListener();

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
