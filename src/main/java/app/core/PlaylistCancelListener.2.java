package app.core;

import android.content.DialogInterface;

import org.galletor.ace.MainActivity;

/**
 * Cancelling the playlist dialog shows the no-channels toast.
 */
public final class PlaylistCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public PlaylistCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.activity.showNoChannelsToast();
    }
}
