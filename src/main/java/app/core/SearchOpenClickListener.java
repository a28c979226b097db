/*
 * Expands the grid activity's SearchView from its icon into the text field when the view is
 * clicked.
 */
package app.core;

import android.view.View;

import org.galletor.ace.GridActivity;

public final class SearchOpenClickListener implements View.OnClickListener {
    public final GridActivity activity;

    @Override
    public final void onClick(View view) {
        this.activity.searchView.setIconified(false);
    }

    public SearchOpenClickListener(GridActivity activity) {
        this.activity = activity;
    }
}
