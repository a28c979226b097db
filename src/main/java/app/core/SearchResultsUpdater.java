/*
 * UI task that pushes the activity's current searchResults into its search adapter. When there is
 * at least one result, it collapses the search view and moves focus to the channel list. The
 * search progress bar is hidden in every case.
 */
package app.core;

import android.view.View;
import org.galletor.ace.AceSearchActivity;
import org.galletor.ace.R;
import org.json.JSONArray;

public final class SearchResultsUpdater
implements Runnable {
    public final AceSearchActivity activity;

    public SearchResultsUpdater(AceSearchActivity aceSearchActivity) {
        this.activity = aceSearchActivity;
    }

    @Override
    public final void run() {
        JSONArray results = this.activity.searchResults;
        if (results != null) {
            AceSearchActivity.PlaylistAdapter playlistAdapter = this.activity.searchAdapter;
            // The adapter now holds the same JSONArray object as the activity.
            playlistAdapter.items = results;
            playlistAdapter.notifyDataSetChanged();
            // An empty result set leaves the search view and its focus unchanged.
            if (this.activity.searchResults.length() > 0) {
                this.activity.searchView.setIconified(true);
                this.activity.searchView.clearFocus();
                this.activity.channelList.requestFocus();
            }
        } else {
            // A null result set is replaced by an empty array, but the adapter is not updated on
            // this path.
            this.activity.searchResults = new JSONArray();
        }
        // The progress bar hides whether or not results arrived.
        this.activity.findViewById(R.id.searchPB).setVisibility(View.GONE);
    }
}
