/*
 * Parses the playlist at url and, if the activity is still alive, hands the parsed array to
 * RadioPlaylistShowTask on the UI thread.
 */
package app.core;

import org.galletor.ace.MainActivity;
import org.json.JSONArray;

public final class PlaylistLoadTask
implements Runnable {
    public final MainActivity activity;
    public final String url;

    public PlaylistLoadTask(MainActivity mainActivity, String url) {
        this.activity = mainActivity;
        this.url = url;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String url = this.url;
        // Parsing runs on whichever thread runs this task; only the display step is posted to the
        // UI thread.
        JSONArray playlist = new PlaylistParser().parse(url);
        if (AppUtils.isActivityAlive(activity)) {
            activity.runOnUiThread(new RadioPlaylistShowTask(activity, playlist, url));
        }
    }
}
