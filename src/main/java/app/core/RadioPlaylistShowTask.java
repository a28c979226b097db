/*
 * Runnable that presents the result of a radio playlist fetch for url: with entries it shows that
 * radio's info and opens the list in the activity's JSON dialog, otherwise it ends buffering and
 * shows a failure toast.
 */
package app.core;

import org.galletor.ace.MainActivity;
import org.json.JSONArray;

public final class RadioPlaylistShowTask implements Runnable {

    public final MainActivity activity;
    public final JSONArray playlist;
    public final String url;

    public RadioPlaylistShowTask(MainActivity activity, JSONArray playlist, String url) {
        this.activity = activity;
        this.playlist = playlist;
        this.url = url;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        JSONArray playlist = this.playlist;
        String url = this.url;
        // A null or empty playlist counts as not loaded. The buffering indicator is hidden and a
        // message is shown.
        if (playlist != null && playlist.length() > 0) {
            // The radio shown is looked up by url, not taken from the playlist contents.
            Channel radio = ChannelList.findRadio(url);
            // Radio info is shown before the dialog opens with the playlist array passed on
            // unchanged.
            activity.showRadioInfo(radio);
            activity.showJsonDialog(playlist);
        } else {
            activity.setBufferingVisible(false, "");
            activity.showToastText("Internet radio playlist not loaded", true, true);
        }
    }
}
