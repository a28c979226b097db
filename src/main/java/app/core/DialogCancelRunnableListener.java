/*
 * Handles a dialog cancel by restoring AppState.menuEnabled to its default and then running an
 * optional follow-up action; a null action only resets the flag.
 */
package app.core;

import android.content.DialogInterface;


public final class DialogCancelRunnableListener
implements DialogInterface.OnCancelListener {
    public final Runnable action;

    public DialogCancelRunnableListener(Runnable runnable) {
        this.action = runnable;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        Runnable runnable = this.action;
        // The flag is reset before the action runs, so the action already sees the default value.
        AppState.menuEnabled = AppState.menuEnabledDefault;
        if (runnable != null) {
            runnable.run();
        }
    }
}
