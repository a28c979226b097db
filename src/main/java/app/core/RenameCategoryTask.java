package app.core;

import android.widget.EditText;

import b.n.h.i0;
import b.n.h.u;
import b.n.h.v0;

import java.util.Objects;

import app.util.ErrorLogger;

import org.galletor.ace.MainActivity;
import org.galletor.ace.MainFragment;
import org.json.JSONObject;

/**
 * Renames the selected category row, keeping old-to-new names in Settings.options.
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
            v0 row = activity.mainFragment.S0().d;
            String newName = editText.getText().toString();
            // Example: renaming "Sports" to "Live" stores {"Sports":"Live"}; the options object is
            // created on first use.
            if (!newName.isEmpty()) {
                if (Settings.options == null) {
                    Settings.options = new JSONObject();
                }
                Settings.options.put(oldName, newName);
                row.a = new u(row.a(), newName);
            } else {
                // An empty name restores the original category name
                if (Settings.options != null && Settings.options.has(oldName)) {
                    Settings.options.remove(oldName);
                }
                row.a = new u(row.a(), oldName);
            }
            // Either only the selected row is refreshed, or all rows are rebuilt and the data
            // reloaded.
            if (Settings.updateRowInPlace) {
                MainFragment fragment = activity.mainFragment;
                i0 rowsAdapter = fragment.rowsAdapter;
                int rowIndex = fragment.selectedRowIndex;
                rowsAdapter.a.b(rowIndex, 1);
            } else {
                activity.mainFragment.buildRows();
                activity.refreshData();
            }
        } catch (Exception e2) {
            ErrorLogger.logError(e2, ErrorLogger.newBuilder("Error renaming category: "), true);
        }
        activity.setBufferingVisible(false, "");
    }
}
