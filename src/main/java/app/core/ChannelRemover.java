/*
 * Removes the channel selected in mainFragment from the AppState collection that matches its type,
 * then refreshes rows, playback, settings and the EPG. Playlist entries are matched by favTag,
 * found entries by fav_tag, and acelink, webpage and radio entries by URL.
 */
package app.core;

import org.galletor.ace.MainActivity;

public final class ChannelRemover implements Runnable {
    public final MainActivity activity;

    public ChannelRemover(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        Channel channel = (Channel) mainActivity.mainFragment.getSelectedRowViewHolder().getSelectedItem();
        // The selection after removal moves back by one only above index 1. For example, 3 becomes
        // 2, while 1 and 0 stay as they are.
        int newSel = ChannelList.indexOfId(channel.id);
        if (newSel > 1) {
            newSel--;
        }
        if (channel.type.equalsIgnoreCase("playlist")) {
            AppState.favoriteKeys.remove(channel.favTag);
        } else {
            int idx;
            if (channel.type.equalsIgnoreCase("found")) {
                idx = EpgLoader.indexOfJsonKey(AppState.foundChannels, "fav_tag", channel.favTag);
                if (idx >= 0) {
                    AppState.foundChannels.remove(idx);
                    // foundChannels and aceResults lose the same index, so they must stay aligned.
                    AppState.aceResults.remove(idx);
                }
            } else if (channel.type.equalsIgnoreCase("acelink")) {
                idx = EpgLoader.indexOfJsonKey(AppState.favorites, "url", channel.videoUrl);
                if (idx < 0) {
                    idx = EpgLoader.indexOfJsonKey(AppState.favorites, "id", channel.videoUrl.toLowerCase().replace("acestream://", ""));
                }
                if (idx >= 0) {
                    AppState.favorites.remove(idx);
                }
            } else if (channel.type.equalsIgnoreCase("webpage")) {
                idx = EpgLoader.indexOfJsonKey(AppState.webPages, "url", channel.videoUrl);
                if (idx >= 0) {
                    AppState.webPages.remove(idx);
                }
            } else if (channel.type.equalsIgnoreCase("radio")) {
                idx = EpgLoader.indexOfJsonKey(AppState.backups, "url", channel.videoUrl);
                if (idx >= 0) {
                    AppState.backups.remove(idx);
                }
            } else {
                // Unknown types return before any save or UI refresh, which also leaves the
                // buffering indicator as it was.
                return;
            }
        }
        // Radio removals only save and rebuild rows. They skip the channel-list notification, the
        // playback switch and the EPG reload.
        if (channel.type.equalsIgnoreCase("radio")) {
            mainActivity.saveSettings();
            mainActivity.mainFragment.buildRows();
            mainActivity.setBufferingVisible(false, "");
            return;
        }
        // This is an identity check against the channel at scrollPos. Removing the one that is
        // playing starts the previous index, clamped to 0.
        if (channel == ChannelList.channels.get(AppState.scrollPos)) {
            int prevSel = AppState.scrollPos - 1;
            mainActivity.startChannel(prevSel < 0 ? 0 : prevSel);
        }
        ChannelList.notifyChannelsChanged();
        mainActivity.mainFragment.buildRows();
        mainActivity.mainFragment.scheduleRefresh(newSel, false, true);
        mainActivity.saveSettings();
        mainActivity.setBufferingVisible(false, "");
        mainActivity.loadEpgForPlaylist();
    }
}
