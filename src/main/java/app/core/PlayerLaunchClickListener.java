/*
 * Dialog button handler that opens PlayerActivity for AppState.lastVideoUrl and expects its result
 * under request code 10006.
 */
package app.core;

import android.content.DialogInterface;
import android.content.Intent;

import org.galletor.ace.MainActivity;
import org.galletor.ace.PlayerActivity;

public final class PlayerLaunchClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public PlayerLaunchClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent fullSizeLauncher = new Intent(activity, PlayerActivity.class);
        // If a PlayerActivity is already in the task, CLEAR_TOP together with SINGLE_TOP clears
        // the activities above it and delivers the intent to that instance instead of starting
        // another one.
        fullSizeLauncher.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The URL comes from AppState.lastVideoUrl. The result returns with request code 10006.
        fullSizeLauncher.putExtra("video_url", AppState.lastVideoUrl);
        activity.startActivityForResult(fullSizeLauncher, 10006);
    }
}
