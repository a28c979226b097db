/*
 * Clears the activity's playlistDialogShown flag and restores AppState.menuEnabled to its default
 * whenever the dialog is dismissed, which includes when it is cancelled.
 */
package app.core;

import android.content.DialogInterface;

import org.galletor.ace.MainActivity;

public final class ResetOnDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public ResetOnDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.activity.playlistDialogShown = false;
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
