/*
 * Shows details for one Ace search result and starts its preview. The result at index is formatted
 * into urlStatus. The preview then plays in previewView only when the engine status is "ok";
 * otherwise loading stops and the unreachable host:port is shown.
 */
package app.core;

import android.widget.TextView;

import org.galletor.ace.AceSearchActivity;
import org.galletor.ace.R;
import org.json.JSONArray;
import org.json.JSONObject;
import app.util.ErrorLogger;

public final class SearchResultUpdater implements Runnable {
    public final AceSearchActivity activity;
    public final JSONArray results;
    public final int index;

    public SearchResultUpdater(AceSearchActivity activity, JSONArray results, int index) {
        this.activity = activity;
        this.results = results;
        this.index = index;
    }

    @Override
    public final void run() {
        AceSearchActivity activity = this.activity;
        JSONArray results = this.results;
        int index = this.index;
        // The stream URL is built before the try block, so a failure there is not caught by it.
        String streamUrl = AppUtils.toStreamUrl(activity.buildStreamUrl(results, index), AppState.useHls);
        // If reading or formatting the result fails, the error is reported and playback is still
        // attempted.
        try {
            JSONObject jsonObject = results.getJSONObject(index);
            TextView urlStatus = (TextView) activity.findViewById(R.id.urlStatus);
            urlStatus.setText(activity.formatInfo(jsonObject));
        } catch (Exception e) {
            ErrorLogger.reportError(e, ErrorLogger.newMessage("Error getting JSON from Ace search result set: "), true);
        }
        // This is an exact, case-sensitive match against "ok".
        if (!AppState.aceStatus.equals("ok")) {
            activity.setLoading(results, false, 0);
            String host = AppState.engineHost;
            AppUtils.showMessageOnUi(activity, activity.getString(R.string.alert_ace_engine_not_reachable, host + ":" + AppState.enginePort));
        } else {
            // The "&fmt=" suffix is cut off as in PIP playback, so "...?id=x&fmt=hls" becomes
            // "...?id=x".
            if (streamUrl.contains("&fmt=")) {
                streamUrl = streamUrl.substring(0, streamUrl.indexOf("&fmt="));
            }
            // The existing preview player is passed in and replaced by the returned one, which is
            // then prepared and set to play as soon as it is ready.
            activity.player = AppUtils.createPlayer(activity, activity.player, streamUrl, activity.previewView, activity.playerListener, true, false, true);
            activity.player.prepare();
            activity.player.setPlayWhenReady(true);
        }
    }
}
