/*
 * Runnable that opens the activity's shared dialog as a playlist picker. It disables the menu and
 * fills the list through PlaylistSelectorAdapter. It also wires the click, long-click, cancel and
 * dismiss listeners. Then it places the selection and shows an optional toast. When
 * AppState.channels has fewer than two entries, it also calls showPlaylistDialog with empty
 * strings.
 */
package app.core;

import android.widget.ListView;
import android.widget.TextView;

import java.util.Objects;

import app.util.ErrorLogger;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class PlaylistDialogTask implements Runnable {
    public final MainActivity activity;
    public final boolean highlightSelected;
    public final String message;

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        boolean highlightSelected = this.highlightSelected;
        String message = this.message;
        Objects.requireNonNull(activity);
        AppState.menuEnabled = false;
        activity.dialog.show();
        // The content view is set after show(). The title and list views looked up below exist
        // only once dialog_list_view is installed.
        activity.dialog.setContentView(R.layout.dialog_list_view);
        ((TextView) activity.dialog.findViewById(R.id.listTitle)).setText(R.string.bf_item_playlist);
        activity.playlistView = (ListView) activity.dialog.findViewById(R.id.listSelector);
        activity.playlistView.setAdapter(new PlaylistSelectorAdapter(activity));
        activity.playlistView.setOnItemClickListener(new PlaylistSelectItemListener(activity));
        activity.playlistView.setOnItemLongClickListener(new PlaylistLongClickListener(activity));
        activity.dialog.setOnCancelListener(new MainActivityCancelListener(activity));
        activity.dialog.setOnDismissListener(new ResetOnDismissListener(activity));
        try {
            if (highlightSelected) {
                // The loop scans every entry without stopping. If several URLs match
                // AppState.playlistUrl ignoring case, the last match ends up selected. With no
                // match, the selection is left unchanged.
                int index = 0;
                int entryCount = AppState.channels.length();
                while (index < entryCount) {
                    if (AppState.channels.getJSONObject(index).getString("url").equalsIgnoreCase(AppState.playlistUrl)) {
                        activity.playlistView.setSelection(index);
                    }
                    ++index;
                }
            } else {
                activity.playlistView.setSelection(0);
            }
            activity.playlistView.requestFocus();
        } catch (Exception ex) {
            StringBuilder errorMsg = ErrorLogger.newMessage("Error highlighting selected playlist: ");
            ErrorLogger.logError(ex, errorMsg, true);
        }
        // No toast appears for an empty message or while silentMode is on. message must not be
        // null, or isEmpty throws.
        if (!message.isEmpty() && !AppState.silentMode) {
            activity.showToastText(message, true, true);
        }
        // With zero or one entry, the picker is followed by showPlaylistDialog("", ""). For
        // example, a length of 1 triggers it and a length of 2 does not.
        if (AppState.channels.length() < 2) {
            activity.showPlaylistDialog("", "");
        }
    }

    public PlaylistDialogTask(MainActivity activity, boolean highlightSelected, String message) {
        this.activity = activity;
        this.highlightSelected = highlightSelected;
        this.message = message;
    }
}
