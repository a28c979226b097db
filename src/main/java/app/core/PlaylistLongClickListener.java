/*
 * Handles long presses in the playlist selector by opening tv_playlist_menu only for
 * AppState.channels entries with a non-empty url, so the empty-url add entry gets no menu.
 */
package app.core;

import android.view.View;
import android.widget.AdapterView;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import app.util.ErrorLogger;

public final class PlaylistLongClickListener
implements AdapterView.OnItemLongClickListener {
    public final MainActivity activity;

    public PlaylistLongClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onItemLongClick(AdapterView adapterView, View view, int position, long id) {
        MainActivity activity = this.activity;
        try {
            // position indexes AppState.channels directly, matching PlaylistSelectorAdapter, which
            // lists that array in order.
            if (!AppState.channels.getJSONObject(position).getString("url").isEmpty()) {
                activity.showChannelMenu(view, R.menu.tv_playlist_menu);
            }
        }
        catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error preparing playlist selector: "), true);
        }
        // true is returned even when no menu opens or an error is logged, so the long press is
        // consumed every time.
        return true;
    }
}
