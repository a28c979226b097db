/*
 * UI-thread end of a playlist load, posted by ChannelListLoadTask. With a non-empty playlist and a
 * usable channel list, it picks the start index from the saved settings, starts or keeps playback,
 * loads EPG and clears AppState.loadPlaylistPending. With no usable channels it shows the
 * favorites-import dialog or a no-channels toast. With an empty or missing playlist it chooses an
 * error text for showPlaylistDialog, and any exception also ends in showPlaylistDialog with a
 * playlist error.
 */
package app.core;

import android.content.DialogInterface;
import android.app.AlertDialog;
import android.widget.Button;

import java.util.HashSet;
import java.util.Set;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

/**
 * Runs after a playlist load attempt. It starts the remembered channel, asks about favorites, or
 * shows why the list could not be shown.
 */
public final class ChannelListLoadedTask implements Runnable {
    public final MainActivity activity;

    @Override
    public final void run() {
        MainActivity act = this.activity;
        try {
            // Focus moves to the player only when the menu is hidden, so an open menu keeps its
            // focus.
            if (!act.isBrowsingVisible()) {
                act.playerView.requestFocus();
            }
            String errorMsg;
            // A null playlist goes to the else branch, which picks the error text from the url and
            // the entry count.
            if (AppState.playlist != null) {
                AppUtils.logMessage(false, "Playlist loaded and parsed.");
                // A parsed but empty playlist skips to the empty-playlist message below.
                if (AppState.playlist.length() > 0) {
                    AppUtils.logMessage(false, "Checking selected channels (favorites)...");
                    // A null or empty channel list falls through to the no-favorites handling
                    // below.
                    if (!(ChannelList.channels == null || ChannelList.channels.size() <= 0)) {
                        Set<String> groupNames = new HashSet();
                        for (Channel movie : ChannelList.channels) {
                            groupNames.add(movie.category);
                        }
                        // A list whose first entry has the search-results or links header is not
                        // auto-played and falls through to the no-favorites handling.
                        if (groupNames.size() > 0 && !ChannelList.channels.get(0).category.equals(act.getString(R.string.bf_header_ace_results)) && !ChannelList.channels.get(0).category.equals(act.getString(R.string.bf_header_ace_links))) {
                            // Without saved settings, or without a saved url in them, playback
                            // starts at the first channel.
                            if (AppState.settingsJson == null || !AppState.settingsJson.has("url")) {
                                AppState.scrollPos = 0;
                            } else {
                                // Resumes at the saved url's index. An unknown url gives a
                                // negative index, which is clamped to the first channel.
                                AppState.scrollPos = ChannelList.indexOfVideoUrl(AppState.settingsJson.getString("url"));
                            }
                            if (AppState.scrollPos < 0) {
                                AppState.scrollPos = 0;
                            }
                            AppUtils.logMessage(false, "Has favorites, starting channel play, #" + AppState.scrollPos);
                            // When a player exists and its r() returns true, playback is not
                            // restarted and only the buffering indicator is hidden.
                            if (act.player == null || !act.player.isPlaying()) {
                                act.startChannel(AppState.scrollPos);
                            } else {
                                act.setBufferingVisible(false, "");
                            }
                            AppUtils.logMessage(false, "Starting EPG init...");
                            // EPG loading starts only after playback is handled, and the pending
                            // flag is cleared only then, on this success path.
                            act.loadEpgForPlaylist();
                            AppState.loadPlaylistPending = false;
                            act.showToast(R.string.toast_channels_loaded, false, false);
                            // Only authorized sessions save a backup; both branches end the task
                            // here without showing a dialog.
                            if (AppState.authorized) {
                                act.saveBackup(true, false, null);
                                return;
                            }
                            return;
                        }
                    }
                    // With playlistDialogShown set nothing is shown, and loadPlaylistPending stays set.
                    if (!act.playlistDialogShown) {
                        // Menus are disabled before the dialog or the toast appears.
                        AppState.loadPlaylistPending = false;
                        AppState.menuEnabled = false;
                        // The import dialog appears only when more than two favorites are saved
                        // (from another playlist). Otherwise a toast reports that there are no
                        // channels.
                        if (AppState.favoriteKeys.size() > 2) {
                            // Yes runs FavImportModeListener, No runs
                            // DialogCancelListener.INSTANCE, and cancelling the dialog runs
                            // MainDismissListener.
                            AlertDialog noFavoritesDialog = new AlertDialog.Builder(act).setTitle(R.string.dialog_title_no_channels_selected).setMessage(R.string.dialog_message_no_channels_selected).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.btn_yes, new FavImportModeListener(act)).setNegativeButton(R.string.btn_no, DialogCancelListener.INSTANCE).setOnCancelListener(new MainDismissListener(act)).create();
                            noFavoritesDialog.show();
                            // The positive button, "yes", gets focus first.
                            Button button = noFavoritesDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            // getButton is read after show(), since the buttons exist only once
                            // the dialog is shown; the null check covers a dialog without one.
                            if (button != null) {
                                button.requestFocus();
                                return;
                            }
                            return;
                        }
                        act.showNoChannelsToast();
                        return;
                    }
                    return;
                }
                // A playlist with no entries: the flag is cleared and the empty-playlist text goes
                // to the dialog.
                AppState.loadPlaylistPending = false;
                errorMsg = act.getString(R.string.toast_playlist_empty);
            } else {
                AppState.loadPlaylistPending = false;
                // No parsed playlist: one or fewer playlist entries, or an empty url, asks the
                // user to add a playlist. The acestream wildcard url gets a message that depends
                // on subscription.
                if (AppState.channels.length() <= 1 || AppState.playlistUrl.isEmpty()) {
                    // An empty playlistUrl gives this text even when several entries exist,
                    // because the wildcard checks come only after this one.
                    errorMsg = act.getString(R.string.toast_add_playlist_to_continue);
                } else if (AppState.playlistUrl.equalsIgnoreCase("acestream://*")) {
                    // For the acestream wildcard, an unauthorized user gets the subscription text
                    // and an authorized one gets the acestream error text.
                    errorMsg = !AppState.authorized ? act.getString(R.string.toast_not_subscribed) : act.getString(R.string.toast_ace_playlist_error);
                } else {
                    errorMsg = act.getString(R.string.toast_playlist_error);
                }
            }
            // Every error path above reaches this one call, with the second argument false.
            act.showPlaylistDialog(errorMsg, false);
        } catch (Exception e) {
            AppUtils.logMessage(true, "Channel list loading error: " + e.toString());
            e.printStackTrace();
            // The flag is cleared before the dialog, so a failed run does not leave a load
            // pending.
            AppState.loadPlaylistPending = false;
            // The message depends only on whether the url is the acestream wildcard, compared
            // ignoring case.
            if (AppState.playlistUrl.equalsIgnoreCase("acestream://*")) {
                act.showPlaylistDialog(act.getString(R.string.toast_ace_playlist_error), false);
            } else {
                act.showPlaylistDialog(act.getString(R.string.toast_playlist_error), false);
            }
        }
    }

    public ChannelListLoadedTask(MainActivity activity) {
        this.activity = activity;
    }
}
