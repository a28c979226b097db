package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.galletor.ace.MainActivity;

public final class SelectItemClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final String name;

    public SelectItemClickListener(MainActivity activity, String str) {
        this.activity = activity;
        this.name = str;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        String str = this.name;
        // The item is found by name. It is selected before the dialog closes and the playlist
        // opens.
        activity.playlistView.setSelection(activity.findPlaylistIndex(str));
        AppState.menuEnabled = AppState.menuEnabledDefault;
        // activity.dialog may be null when no dialog is open.
        AlertDialog dialog1 = activity.dialog;
        if (dialog1 != null) {
            dialog1.dismiss();
        }
        activity.openPlaylist("", false);
    }
}
