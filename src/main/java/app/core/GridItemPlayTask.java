/*
 * Plays the grid item at position within the selected category in the activity's preview player.
 * The label first shows a loading message. If the stream goes through the AceStream engine while
 * its status is not "ok", the preview is hidden and an unreachable-engine message is shown
 * instead. Otherwise the URL is cut before any "&fmt=", and the player is created or reused
 * through AppUtils.createPlayer, prepared and started. Focus then returns to the selected grid
 * cell.
 */
package app.core;

import android.widget.GridView;

import org.galletor.ace.GridActivity;
import org.galletor.ace.R;

public final class GridItemPlayTask implements Runnable {
    public final GridActivity activity;
    public final int position;
    public GridItemPlayTask(GridActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        // The list is filtered again on each run. A position at or past its size does nothing at
        // all, not even the focus step.
        final String category = activity.getSelectedCategory();
        final java.util.List<Channel> filteredList = activity.filterByCategory(category);
        /// make sure the movie index is within the bounds of the filtered list.
        if (position < filteredList.size()) {
            final Channel selectedItem = filteredList.get(position);
            final String channelTitle = selectedItem.name;
            activity.previewLabel.setText(activity.getString(R.string.message_pb_loading, channelTitle));
            String url = AppUtils.toStreamUrl(selectedItem.videoUrl, AppState.useHls);
            // A stream counts as engine-routed when its URL contains engineHost, compared without
            // regard to case.
            if (url.toLowerCase().contains(AppState.engineHost.toLowerCase()) && !AppState.aceStatus.equalsIgnoreCase("ok")) {
                activity.setPreviewVisible(false, 0);
                AppUtils.showMessageOnUi(activity, activity.getString(R.string.alert_ace_engine_not_reachable, AppState.engineHost + ":" + AppState.enginePort));
            } else {
                // strip the format parameter from the stream URL
                if (url.contains("&fmt=")) {
                    // Everything from the first "&fmt=" on is dropped, so "...?id=x&fmt=hls&k=1"
                    // becomes "...?id=x".
                    url = url.substring(0, url.indexOf("&fmt="));
                }
                activity.player = AppUtils.createPlayer(activity, activity.player, url, activity.previewView, activity.playerListener, true, false, true);
                activity.player.prepare();
                activity.player.setPlayWhenReady(true);
            }
            // return focus to the selected grid item
            GridView movieGrid = activity.movieGrid;
            if (movieGrid != null && movieGrid.getSelectedView() != null) {
                activity.movieGrid.getSelectedView().requestFocus();
            }
        }
    }
}
