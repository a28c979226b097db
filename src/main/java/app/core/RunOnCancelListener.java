/*
 * Restores AppState.menuEnabled to its default first and then runs the wrapped Runnable, so that
 * action sees the menu already re-enabled.
 */
package app.core;

import android.content.DialogInterface;


public final class RunOnCancelListener implements DialogInterface.OnCancelListener {
    public final Runnable action;

    public RunOnCancelListener(Runnable runnable) {
        this.action = runnable;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        Runnable action = this.action;
        AppState.menuEnabled = AppState.menuEnabledDefault;
        action.run();
    }
}
