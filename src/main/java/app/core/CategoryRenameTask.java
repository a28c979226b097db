/*
 * Finds the channels of the category shown in the main fragment's selected row, runs
 * activity.runWithParentLock on each, and then has the fragment refresh its row items. The row's
 * shown title is first mapped back through AppState.categoryRenames to the key it was renamed
 * from. ChannelList.getByCategory is queried with that key, or with the title itself when no key
 * matches.
 */
package app.core;

import java.util.ArrayList;

import org.galletor.ace.MainActivity;
import org.json.JSONArray;
import app.util.ErrorLogger;

public final class CategoryRenameTask implements Runnable {
    public final MainActivity activity;

    public CategoryRenameTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;

        String curCategory = activity.mainFragment.getSelectedRowViewHolder().getRow().getHeaderItem().getName();
        JSONArray categoryNames;

        try {
            // categoryRenames maps keys to names. When a value equals the shown title, its key is used
            // instead. With no match, the title itself is kept.
            if (AppState.categoryRenames != null && AppState.categoryRenames.length() > 0) {
                categoryNames = AppState.categoryRenames.names();
                if (categoryNames != null) {
                    int namesCount = categoryNames.length();
                    for (int i = 0; i < namesCount; ++i) {
                        if (AppState.categoryRenames.getString(categoryNames.getString(i)).equals(curCategory)) {
                            curCategory = categoryNames.getString(i);
                            // The first match wins. If two keys are renamed to the same title, the
                            // one listed earlier by names() is used.
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // After an error, curCategory keeps the value it had, and the channel lookup still
            // runs with it.
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error setting curCat while renaming category: "), true);
        }

        // The cast needs getByCategory to return an ArrayList at run time; any other list type
        // throws ClassCastException.
        ArrayList<Channel> channels = (ArrayList<Channel>) ChannelList.getByCategory(curCategory);
        for (Channel ch : channels) {
            activity.runWithParentLock(ch);
        }

        // The refresh runs once, after every channel has been handled.
        activity.mainFragment.notifyRowItems();
    }
}
