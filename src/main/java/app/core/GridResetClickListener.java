/*
 * Clears the grid activity's search query and then calls refreshResults, so the reload runs with
 * the empty query.
 */
package app.core;

import android.view.View;

import org.galletor.ace.GridActivity;

public final class GridResetClickListener implements View.OnClickListener {
    public final GridActivity activity;

    @Override
    public final void onClick(View view) {
        GridActivity activity = this.activity;
        activity.searchQuery = "";
        activity.refreshResults();
    }

    public GridResetClickListener(GridActivity activity) {
        this.activity = activity;
    }
}
