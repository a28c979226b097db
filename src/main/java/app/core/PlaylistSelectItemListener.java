/*
 * Handles a tap in the playlist list, where the row position indexes AppState.channels. Entries
 * with an empty url are action rows, matched case-insensitively against the add and restore
 * labels. Entries with a url close the dialog and open the playlist. JSON errors, such as a
 * position beyond the array, are logged.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class PlaylistSelectItemListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        MainActivity act = this.activity;
        try {
            String selectedName = AppState.channels.getJSONObject(i).getString("name");
            if (AppState.channels.getJSONObject(i).getString("url").isEmpty()) {
                // An empty-url entry whose name matches neither label does nothing, and the dialog
                // stays open.
                if (selectedName.equalsIgnoreCase(act.getString(R.string.playlist_add))) {
                    act.showChannelMenu(act.playlistView.getSelectedView(), R.menu.add_tv_playlist_menu);
                } else if (selectedName.equalsIgnoreCase(act.getString(R.string.playlist_restore))) {
                    // The flag is set before startSignIn so that sign-in can tell a restore was
                    // requested.
                    AppState.restoreRequested = true;
                    act.dialog.dismiss();
                    act.startSignIn();
                }
            } else {
                act.dialog.dismiss();
                act.openPlaylist("", false);
            }
        } catch (Exception e) {
            AppUtils.logMessage(true, "Error preparing playlist selector: " + e.toString());
            e.printStackTrace();
        }
    }

    public PlaylistSelectItemListener(MainActivity activity) {
        this.activity = activity;
    }
}
