/*
 * On cancel, hides the buffering indicator and calls showPlaylistDialog with the
 * please-select-playlist text and true.
 */
package app.core;

import android.content.DialogInterface;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class PlaylistCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public PlaylistCancelListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        MainActivity mainActivity = this.activity;
        mainActivity.setBufferingVisible(false, "");
        mainActivity.showPlaylistDialog(mainActivity.getString(R.string.toast_please_select_playlist), true);
    }
}
