/*
 * Stateless cancel listener whose sole effect is restoring AppState.menuEnabled to
 * AppState.menuEnabledDefault; callers share the single instance.
 */
package app.core;

import android.content.DialogInterface;


public final class ResetFlagOnCancelListener
implements DialogInterface.OnCancelListener {
    public static final ResetFlagOnCancelListener instance = new ResetFlagOnCancelListener();

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
