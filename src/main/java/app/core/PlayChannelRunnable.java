/*
 * Picture-in-picture playback step. It validates the channel list and the Ace engine status, and
 * trims the stream URL. It then builds or reuses secondaryPlayer on pipView and can also switch
 * the main player to the user's selected index. In every other case the secondary player is torn
 * down.
 */
package app.core;

import android.view.View;
import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

/**
 * Plays the channel at scrollPos in pipView when forceReload is set and player.isPlaying() is true.
 * Otherwise the secondary player is stopped and pipView is hidden.
 */
public final class PlayChannelRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean forceReload;
    public final boolean autoSelect;

    public PlayChannelRunnable(MainActivity activity, boolean forceReload, boolean autoSelect) {
        this.activity = activity;
        this.forceReload = forceReload;
        this.autoSelect = autoSelect;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        boolean forceReload = this.forceReload;
        boolean autoSelect = this.autoSelect;
        if (forceReload && activity.player != null && activity.player.isPlaying()) {
            // While the list is missing or a playlist load is pending, a toast is shown. The
            // secondary player keeps running because this path returns before the teardown below.
            if (ChannelList.channels == null || AppState.loadPlaylistPending) {
                activity.showToast(R.string.toast_channels_loading, false, true);
                return;
            } else if (ChannelList.channels.isEmpty()) {
                return;
            } else {
                String url = AppUtils.toStreamUrl(ChannelList.channels.get(AppState.scrollPos).videoUrl, AppState.useHls);
                // The host check is case-insensitive. If the URL targets the engine host and
                // aceStatus is not "ok", the user is shown host:port instead of playback starting.
                if (url.toLowerCase().contains(AppState.engineHost.toLowerCase()) && !AppState.aceStatus.equalsIgnoreCase("ok")) {
                    activity.setBufferingVisible(false, "");
                    String host = AppState.engineHost;
                    activity.showToastText(activity.getString(R.string.alert_ace_engine_not_reachable, host + ":" + AppState.enginePort), true, true);
                    return;
                }
                // Everything from "&fmt=" onward is dropped. For example, "...?id=x&fmt=hls&y=1"
                // becomes "...?id=x".
                if (url.contains("&fmt=")) {
                    url = url.substring(0, url.indexOf("&fmt="));
                }
                // The listener is created once and then reused for every later PIP start.
                if (activity.pipListener == null) {
                    activity.pipListener = activity.new PipListener();
                }
                activity.secondaryPlayer = AppUtils.createPlayer(activity, activity.secondaryPlayer, url, activity.pipView, activity.pipListener, false, true, false);
                // When the PIP view is already showing, selectedIndex is set back to
                // previousIndex, the channel that was in PIP before this one.
                if (autoSelect && activity.pipView.getVisibility() == View.VISIBLE) {
                    AppState.selectedIndex = activity.previousIndex;
                }
                activity.startPlaybackWithRetry(activity.secondaryPlayer, activity.pipScheduler, true);
                // This records the channel now in PIP so that the next run can restore it as
                // described above.
                activity.previousIndex = AppState.scrollPos;
                // If the remembered selection differs from the PIP channel, the main player plays
                // it. For example, selectedIndex 4 with scrollPos 2 plays channel 4.
                if (autoSelect && AppState.selectedIndex >= 0 && AppState.selectedIndex != AppState.scrollPos) {
                    AppState.lastIndex = AppState.selectedIndex;
                    activity.playChannel(AppState.lastIndex);
                    return;
                }
                return;
            }
        }
        // Reached when forceReload is false, the player is null, or r() is false.
        if (activity.secondaryPlayer != null) {
            // The player is stopped and released, but the field stays non-null, so this branch
            // runs again on later calls.
            activity.secondaryPlayer.stop(false);
            activity.secondaryPlayer.release();
            activity.pipView.setVisibility(View.GONE);
        }
    }
}
