/*
 * Dialog button listener that selects the named playlist, restores the default menu state, closes
 * the activity's open dialog if there is one, and then opens the selected playlist.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.galletor.ace.MainActivity;

public final class SelectItemClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final String name;

    public SelectItemClickListener(MainActivity activity, String name) {
        this.activity = activity;
        this.name = name;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        String name = this.name;
        // The selection is set before openPlaylist runs, because openPlaylist is given an empty
        // name.
        activity.playlistView.setSelection(activity.findPlaylistIndex(name));
        AppState.menuEnabled = AppState.menuEnabledDefault;
        AlertDialog openDialog = activity.dialog;
        if (openDialog != null) {
            openDialog.dismiss();
        }
        activity.openPlaylist("", false);
    }
}
