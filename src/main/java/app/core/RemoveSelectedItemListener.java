package app.core;

import android.content.DialogInterface;

import java.util.Objects;

import org.galletor.ace.MainActivity;

/**
 * Removes the selected channel and refreshes the playlist selector.
 */
public final class RemoveSelectedItemListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public RemoveSelectedItemListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity activity = this.activity;
        Objects.requireNonNull(activity);
        // The playlist view's selected position must still match an index in AppState.channels
        // when the button is pressed.
        AppState.channels.remove(activity.playlistView.getSelectedItemPosition());
        activity.updatePlaylistSelector();
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
