package app.core;

import org.galletor.ace.MainActivity;
import org.json.JSONArray;

import app.util.ErrorLogger;

/**
 * This runs only while AppState.unlocked is set and clears it at the end, so a repeated run does
 * nothing.
 */
public final class CategoryRenamer implements Runnable {
    public final MainActivity activity;

    public CategoryRenamer(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        if (AppState.unlocked) {
            String curCat = activity.mainFragment.getSelectedRowViewHolder().getRow().getHeaderItem().getName();
            try {
                if (AppState.categoryRenames != null && AppState.categoryRenames.length() > 0) {
                    // AppState.categoryRenames maps keys to display names. The first key whose name equals
                    // the current category replaces it; with no match, or on a lookup error, the
                    // name is used as it is.
                    JSONArray keys = AppState.categoryRenames.names();
                    if (keys != null) {
                        int len = keys.length();
                        for (int i = 0; i < len; i++) {
                            if (AppState.categoryRenames.getString(keys.getString(i)).equals(curCat)) {
                                curCat = keys.getString(i);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex, ErrorLogger.newMessage("Error setting curCat while renaming category: "), true);
            }
            for (Channel station : ChannelList.getByCategory(curCat)) {
                activity.checkLockedStation(station);
            }
            AppState.unlocked = false;
            activity.mainFragment.notifyRowItems();
        }
    }
}
