/*
 * Click handler that opens a track list built from the activity's fileNames with
 * PlayerPlaylistAdapter. Choices are handled by TrackSelectListener, and cancelling simply
 * dismisses the dialog.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.galletor.ace.PlayerActivity;
import org.galletor.ace.R;

public final class TrackSelectClickListener implements View.OnClickListener {
    public TrackSelectClickListener(PlayerActivity playerActivity) {
        this.activity = playerActivity;
    }

    public final PlayerActivity activity;

    @Override
    public final void onClick(View view) {
        PlayerActivity activity = this.activity;
        new AlertDialog.Builder(activity).setTitle(R.string.dialog_title_select_track_to_play).setIcon(R.drawable.tracklist).setAdapter(new PlayerPlaylistAdapter(activity, activity, android.R.layout.simple_list_item_1, activity.fileNames), new TrackSelectListener(activity)).setOnCancelListener(DialogInterface::dismiss).show();
    }
}
