/*
 * Dialog button listener that, whichever button is pressed, asks the activity to show its JSON
 * dialog for the playlist captured at construction.
 */
package app.core;

import android.content.DialogInterface;

import org.galletor.ace.MainActivity;
import org.json.JSONArray;

public final class PlaylistClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final JSONArray playlist;

    public PlaylistClickListener(MainActivity activity, JSONArray playlist) {
        this.activity = activity;
        this.playlist = playlist;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.showJsonDialog(this.playlist);
    }
}
