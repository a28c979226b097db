/*
 * Reads the new name from the dialog field and puts a fresh HeaderItem with the row's existing id
 * on the selected row. An empty name removes any stored mapping and puts back the old name. The
 * view is then refreshed either by signalling a one-row change at the selected position or, when
 * AppState.updateRowsInPlace is false, by rebuilding all rows and reloading the EPG. Exceptions
 * are logged, and buffering is hidden in every case.
 */
package app.core;

import android.widget.EditText;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Row;

import java.util.Objects;

import app.util.ErrorLogger;

import org.galletor.ace.MainActivity;
import org.galletor.ace.MainFragment;
import org.json.JSONObject;

/**
 * Renames the selected category row, keeping old-to-new names in AppState.categoryRenames.
 */
public final class RenameCategoryTask implements Runnable {
    public final MainActivity activity;
    public final EditText input;
    public final String oldName;

    public RenameCategoryTask(MainActivity activity, EditText editText, String oldName) {
        this.activity = activity;
        this.input = editText;
        this.oldName = oldName;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        EditText editText = this.input;
        String oldName = this.oldName;
        Objects.requireNonNull(activity);
        try {
            // Uses the row that is selected when the task runs on the UI thread, not the one
            // selected when the dialog opened.
            Row row = activity.mainFragment.getSelectedRowViewHolder().getRow();
            String newName = editText.getText().toString();
            // Example: renaming "Sports" to "Live" stores {"Sports":"Live"}; the categoryRenames object is
            // created on first use.
            if (!newName.isEmpty()) {
                if (AppState.categoryRenames == null) {
                    AppState.categoryRenames = new JSONObject();
                }
                // put replaces any earlier rename for the same key, so renaming "Sports" to "Live"
                // and then to "News" leaves {"Sports":"News"}.
                AppState.categoryRenames.put(oldName, newName);
                row.setHeaderItem(new HeaderItem(row.getId(), newName));
            } else {
                // An empty name restores the original category name
                if (AppState.categoryRenames != null && AppState.categoryRenames.has(oldName)) {
                    AppState.categoryRenames.remove(oldName);
                }
                row.setHeaderItem(new HeaderItem(row.getId(), oldName));
            }
            // notifyItemRangeChanged with a count of 1 redraws only the selected row; for example,
            // index 2 refreshes row 2 alone.
            if (AppState.updateRowsInPlace) {
                MainFragment fragment = activity.mainFragment;
                ObjectAdapter rowsAdapter = fragment.rowsAdapter;
                int rowIndex = fragment.getSelectedPosition();
                rowsAdapter.notifyItemRangeChanged(rowIndex, 1);
            } else {
                // Rebuilds every row, then reloads EPG data for the playlist.
                activity.mainFragment.buildRows();
                activity.loadEpgForPlaylist();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error renaming category: "), true);
        }
        // Outside the try, so it also ends the buffering shown by RenameCategoryClickListener
        // after a failed rename.
        activity.setBufferingVisible(false, "");
    }
}
