/*
 * Dialog button handler that calls importFavorites with false. When that returns true it reopens
 * the playlist at AppState.playlistUrl; otherwise it shows the no-channels toast.
 */
package app.core;

import android.content.DialogInterface;

import org.galletor.ace.MainActivity;

public final class ChooseActionClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public ChooseActionClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity activity = this.activity;
        if (activity.importFavorites(false)) {
            activity.openPlaylist(AppState.playlistUrl, true);
        } else {
            activity.showNoChannelsToast();
        }
    }
}
