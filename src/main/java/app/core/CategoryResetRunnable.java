package app.core;

import org.galletor.ace.MainActivity;
import org.json.JSONArray;

/**
 * Removes the custom name stored in AppState.options for the selected row's category and restores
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
        b.n.h.v0 listRow = activity.mainFragment.selectedRowHolder().d;
        String reset = listRow.a.b;
        try {
            if (!(AppState.options == null || AppState.options.length() <= 0 || AppState.options.names() == null)) {
                int i;
                JSONArray keys = AppState.options.names();
                int length = keys.length();
                // Finds the key whose stored value equals the shown name. If no value matches, the
                // shown text itself is tried as a key.
                for (i = 0; i < length; i++) {
                    if (AppState.options.getString(keys.getString(i)).equals(reset)) {
                        reset = keys.getString(i);
                        break;
                    }
                }
                if (AppState.options.has(reset)) {
                    AppState.options.remove(reset);
                    listRow.a = new b.n.h.u(listRow.a(), reset);
                    // An in-place update refreshes only the selected row; otherwise all rows are
                    // rebuilt.
                    if (AppState.updateRowsInPlace) {
                        i = activity.mainFragment.selectedRowIndex;
                        activity.mainFragment.rowsAdapter.a.b(i, 1);
                    } else {
                        activity.mainFragment.rebuildRows();
                        activity.refreshUi();
                    }
                }
            }
        } catch (Exception e) {
            c.a.b.a.a_2.B(e, c.a.b.a.a_2.u("Error resetting category: "), true);
        }
        // The buffering indicator is hidden even when the lookup throws.
        activity.setBufferingVisible(false, "");
    }
}
