/*
 * Ties a dialog's cancel event to a MainActivity, so cancelling it restarts the player and
 * restores the shared menu flag.
 */
package app.core;

import android.content.DialogInterface;

import org.galletor.ace.MainActivity;

public final class PlayerRestartCancelListener implements DialogInterface.OnCancelListener {
    public PlayerRestartCancelListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final MainActivity activity;

    /**
     * The player is released before playback is refreshed, then the menu flag returns to its
     * default.
     */
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        MainActivity mainActivity = this.activity;
        mainActivity.releasePlayer();
        mainActivity.refreshPlayback(true);
        // Per DialogInterface this runs on cancel (back key, touch outside or cancel()), not on a
        // plain dismiss().
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
