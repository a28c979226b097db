package app.core;

import android.content.DialogInterface;

import com.google.android.exoplayer2.C;

import org.galletor.ace.PlayerActivity;

public final class TrackSelectListener implements DialogInterface.OnClickListener {
    public final PlayerActivity activity;

    @Override
    public final void onClick(DialogInterface dialog, int trackId) {
        PlayerActivity activity = this.activity;
        // The clicked position is stored as the selected id. With a live player it goes to seekTo(),
        // otherwise the player is prepared again.
        AppState.startWindow = trackId;
        AppState.startPosition = C.TIME_UNSET;
        if (activity.player != null && activity.player.isPlaying()) {
            activity.player.seekTo(trackId, C.TIME_UNSET);
        } else {
            activity.preparePlayer(true);
        }
    }

    public TrackSelectListener(PlayerActivity activity) {
        this.activity = activity;
    }
}
