/*
 * Confirmation handler that empties the loaded and recent channel lists and clears the selection
 * and the current playlist. It then requests a Google token and passes a SubscriptionLauncher for
 * the activity to run.
 */
package app.core;

import android.content.DialogInterface;

import org.galletor.ace.MainActivity;

public final class ResetListsClickListener implements DialogInterface.OnClickListener {
    public ResetListsClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final MainActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        // The change is signalled before the lists are cleared. Both lists may be null, in which
        // case they are skipped.
        ChannelList.notifyChannelsChanged();
        if (ChannelList.channels != null) {
            ChannelList.channels.clear();
        }
        if (ChannelList.recentChannels != null) {
            ChannelList.recentChannels.clear();
        }
        AppState.selectedIndex = -1;
        AppState.loadPlaylistPending = false;
        // removeCumulativePlaylist receives playlistUrl before playlist is set to null.
        mainActivity.removeCumulativePlaylist(AppState.playlistUrl);
        mainActivity.showBrowsingLayout(false, null);
        AppState.playlist = null;
        // The menu stays disabled during the fetchGoogleToken call and is set back to the default
        // right after that call returns.
        AppState.menuEnabled = false;
        mainActivity.fetchGoogleToken(new SubscriptionLauncher(mainActivity));
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
