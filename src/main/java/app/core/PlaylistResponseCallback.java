/*
 * Volley listener that parses the response body with PlaylistParser and, when that gives a
 * playlist, shows the radio info found for the stored category and then a dialog built from the
 * playlist.
 */
package app.core;

import com.android.volley.Response;

import org.galletor.ace.MainActivity;
import org.json.JSONArray;

public final class PlaylistResponseCallback implements Response.Listener {

    public final MainActivity activity;
    public final String category;

    public PlaylistResponseCallback(MainActivity activity, String category) {
        this.activity = activity;
        this.category = category;
    }

    @Override
    public final void onResponse(Object response) {
        MainActivity activity = this.activity;
        String category = this.category;
        String body = (String) response;
        JSONArray m3uPlaylist = new PlaylistParser().parse(body);
        // A null result and an empty array both take the toast branch.
        if (m3uPlaylist != null && m3uPlaylist.length() > 0) {
            activity.showRadioInfo(ChannelList.findRadio(category));
            activity.showJsonDialog(m3uPlaylist);
        } else {
            activity.showToastText("Internet radio playlist not loaded", true, true);
        }
    }
}
