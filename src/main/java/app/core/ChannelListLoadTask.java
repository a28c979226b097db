/*
 * Background step of a channel-list load. It first hands focus to the player on the UI thread,
 * resets LoadTracker and recomputes AppState.playlistKey. Then, only while
 * AppState.loadPlaylistPending is set, it parses or merges the playlist, writes it to the cache
 * and rebuilds the channel rows. The next step is either ChannelListLoadedTask posted to the UI
 * thread, when the flag is still set and the activity is alive, or a call to
 * channelGate.cancelTask(). A dead activity also clears the flag.
 */
package app.core;

import java.util.Objects;

import app.util.ErrorLogger;
import org.galletor.ace.MainActivity;

/**
 * Loads the channel list in the background. Each path ends by either posting
 * ChannelListLoadedTask (on the UI thread) or releasing channelGate, never both.
 */
public final class ChannelListLoadTask implements Runnable
{
    public final MainActivity activity;
    
    public ChannelListLoadTask(final MainActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        // A null activity throws here, before any state is touched.
        Objects.requireNonNull(activity);
        if (AppUtils.isActivityAlive(activity)) {
            activity.runOnUiThread(new FocusPlayerTask(activity));
            AppUtils.logMessage(false, "Starting async channel list load...");
            LoadTracker.reset();
            // The key comes from the lowercased URL, so case changes in the URL do not change it.
            AppState.playlistKey = EpgLoader.hashKey(AppState.playlistUrl.toLowerCase());
            if (AppState.loadPlaylistPending) {
                try {
                    AppUtils.logMessage(false, "Loading playlist from " + AppState.playlistUrl);
                    // A playlist that is already loaded is kept; only a null one is parsed.
                    if (AppState.playlist == null) {
                        final PlaylistParser parser = new PlaylistParser();
                        // The wildcard playlist is parsed as is; any other playlist is merged with its cached copy
                        AppState.playlist = AppState.playlistUrl.equalsIgnoreCase("acestream://*") && !AppState.authorized
                                ? parser.parse(AppState.playlistUrl, Boolean.TRUE)
                                : activity.joinChannelsWithCache(activity.loadCumulativePlaylist(AppState.playlistUrl),
                                        parser.parse(AppState.playlistUrl, Boolean.TRUE));
                    }
                    if (AppState.playlist != null) {
                        // The cache gets the playlist's text form, whether it was just parsed or
                        // was already held.
                        activity.savePlaylistCache(AppState.playlistUrl, AppState.playlist.toString());
                    }
                }
                catch (Exception ex) {
                    // The failure is logged and the browser is still built from whatever
                    // AppState.playlist holds.
                    ErrorLogger.logError(ex, ErrorLogger.newMessage("Async task background execution error: "), true);
                }
                AppUtils.logMessage(false, "Building channel browser...");
                activity.mainFragment.buildRows();
                // The flag is checked again after the build. The early return skips
                // channelGate.cancelTask() below.
                if (AppState.loadPlaylistPending) {
                    if (AppUtils.isActivityAlive(activity)) {
                        activity.runOnUiThread(new ChannelListLoadedTask(activity));
                        return;
                    }
                    // The activity died during the build, so the pending load is abandoned and the
                    // gate is released below.
                    AppState.loadPlaylistPending = false;
                }
            }
        } else {
            // With a dead activity nothing is loaded; the flag is cleared and only the gate is
            // released.
            AppState.loadPlaylistPending = false;
        }
        activity.channelGate.cancelTask();
    }
}
