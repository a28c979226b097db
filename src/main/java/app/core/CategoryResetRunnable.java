/*
 * Runs on the selected row of mainFragment and reads its header text. It maps that text back to
 * its category key and drops the rename. It then refreshes either the single row or every row,
 * depending on AppState.updateRowsInPlace.
 */
package app.core;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Row;

import org.galletor.ace.MainActivity;
import org.json.JSONArray;
import app.util.ErrorLogger;

/**
 * Removes the custom name stored in AppState.categoryRenames for the selected row's category and restores
 * the header to its key.
 */
public final class CategoryResetRunnable implements Runnable {
    public final MainActivity activity;

    public CategoryResetRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Row listRow = activity.mainFragment.getSelectedRowViewHolder().getRow();
        // The header may show a renamed label rather than the key. For example, with
        // categoryRenames {"Sports":"My Sports"} and header "My Sports", the loop below turns
        // reset into "Sports".
        String reset = listRow.getHeaderItem().getName();
        try {
            if (!(AppState.categoryRenames == null || AppState.categoryRenames.length() <= 0 || AppState.categoryRenames.names() == null)) {
                int i;
                JSONArray keys = AppState.categoryRenames.names();
                int length = keys.length();
                for (i = 0; i < length; i++) {
                    if (AppState.categoryRenames.getString(keys.getString(i)).equals(reset)) {
                        reset = keys.getString(i);
                        break;
                    }
                }
                // This is false when the header text is neither a stored value nor a key, for
                // example a category that was never renamed. In that case nothing changes.
                if (AppState.categoryRenames.has(reset)) {
                    AppState.categoryRenames.remove(reset);
                    listRow.setHeaderItem(new HeaderItem(listRow.getId(), reset));
                    // In-place mode redraws only the selected row. Otherwise all rows are rebuilt
                    // and the EPG is reloaded for them.
                    if (AppState.updateRowsInPlace) {
                        i = activity.mainFragment.getSelectedPosition();
                        activity.mainFragment.rowsAdapter.notifyItemRangeChanged(i, 1);
                    } else {
                        activity.mainFragment.buildRows();
                        activity.loadEpgForPlaylist();
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error resetting category: "), true);
        }
        // This runs on every path, including the early skip and the exception path, so the
        // buffering indicator is always hidden afterwards.
        activity.setBufferingVisible(false, "");
    }
}
