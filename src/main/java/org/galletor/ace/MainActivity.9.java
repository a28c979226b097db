package org.galletor.ace;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import b.l.b.p;

import app.util.ErrorLogger;
import c.e.a.a.b2;
import c.e.a.a.d2;
import c.e.a.a.p1;
import c.e.a.a.r0;
import app.helper.EpgLoader;
import com.google.android.exoplayer2.ui.PlayerView;

import app.core.Channel;
import app.core.ChannelList;
import app.core.CancelClickListener2;
import app.core.DelayedTaskScheduler;
import app.core.EpgDetailFragment;
import app.core.EpgManager;
import app.core.Marker;
import app.core.PlayerUtils;
import app.core.RestartCancelListener;
import app.core.ResumeConfirmListener;
import app.core.Settings;
import app.core.SystemDialogWatcher;
import app.core.WebStreamSniffer;

import java.net.CookieManager;

import org.json.JSONObject;

/**
 * Hosts the channel list, the player views and three player listeners; much of its state lives in
 * static fields of Settings and ChannelList.
 */
public class MainActivity extends p implements PopupMenu.OnMenuItemClickListener, Marker {

    public ListView channelList = null;
    public TextView channelNameView = null;
    public TextView titleView = null;
    public TextView emptyText = null;
    public TextView epgProgramView = null;
    public TextView epgChannelNameView = null;
    public ProgressBar loadingBar = null;
    public ProgressBar epgProgress = null;
    public LinearLayout controlsLayout = null;
    public PlayerView playerView = null;
    public View pipView = null;

    public boolean favoritesOnly = false;
    public boolean epgVisible = false;

    public AlertDialog dialog = null;
    public EpgDetailFragment authState;
    public EpgManager adapterHolder;
    public WebStreamSniffer playbackController;
    /**
     * Static, so one cookie store is shared by every instance of this activity.
     */
    public static final CookieManager cookieManager = new CookieManager();
    public int selectedRow = 0;
    public SharedPreferences preferences = null;
    public MainFragment mainFragment;
    public b2 secondaryPlayer;
    public b2 radioPlayer;
    public b2 player;
    public boolean isPlayerActive = false;
    public boolean dialogShown;
    public final DelayedTaskScheduler channelGate = new DelayedTaskScheduler();
    public int retryCount = 0;
    public SystemDialogWatcher dialogWatcher = null;
    public MainPlaybackListener playbackListener;
    public PipListener authRequestHandler;
    public ReloadListener pendingDialogHandler;
    public c.a.c.p requestQueue;
    public String pendingMessage;

    public long lastChannelTimeMs = -1L;
    public long lastPlayTime = -1L;

    public boolean busy = false;
    public boolean pendingReady = false;

    public final DelayedTaskScheduler callbacksA = new DelayedTaskScheduler();
    public final DelayedTaskScheduler callbacksB = new DelayedTaskScheduler();
    public final d2.b_2 period = new d2.b_2();
    public int savedPosition = 0;
    public final DelayedTaskScheduler callbacksC = new DelayedTaskScheduler();

    public static class ToastVisibility {
        public static Toast currentToast;
        public static boolean toastPending;

        /**
         * True only when a toast exists, has a view, its context's activity is alive and its
         * window is visible; any exception counts as not visible.
         */
        public static boolean isToastVisible() {
            boolean tv = false;

            try {
                if ((currentToast != null) && (currentToast.getView() != null) &&
                        ((PlayerUtils.isActivityAlive(currentToast.getView().getContext())) &&
                                (currentToast.getView().getWindowVisibility() == View.VISIBLE))) {
                    tv = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return tv;
        }

    }

    /**
     * On error this releases secondaryPlayer, not player.
     */
    public class PipListener implements p1.e_2 {

        @Override
        public void h0(boolean isPlaying) {
            if (isPlaying) {
                pipView.setVisibility(View.VISIBLE);
                // Set whenever playback starts, even when the prompt below is disabled.
                busy = true;

                if (!Settings.pipPromptDisabled) {
                    AlertDialog dialog;
                    dialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(getString(R.string.dialog_title_is_pip_showing))
                            .setPositiveButton(R.string.btn_yes, new ResumeConfirmListener(PipListener.this))
                            .setNegativeButton(R.string.btn_no, CancelClickListener2.INSTANCE)
                            .setOnCancelListener(new RestartCancelListener(PipListener.this)).create();

                    // Cleared before show() so the menu is already off when the dialog appears.
                    Settings.menuEnabled = false;
                    dialog.show();
                    // Dialog buttons exist only after show(), so this lookup must follow it.
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (positiveButton != null) {
                        positiveButton.requestFocus();
                    }
                }
            }
        }

        @Override
        public void q(r0 error) {
            releasePlayer(secondaryPlayer, hasNetworkError(MainActivity.this, error));
        }
    }

    public class MainPlaybackListener implements p1.e_2 {

        @Override
        public void h0(boolean isPlaying) {
            if (isPlaying) {
                // While the radio player is playing, the main player is muted so only one audio
                // source is heard.
                if ((radioPlayer != null) &&
                        (radioPlayer.r())) {
                    if (player != null) {
                        player.g0(0.0f);
                    }
                }

                // handle AceStream sockets
                if (!Settings.statusText.equalsIgnoreCase("ok")) {
                    try {
                        Uri uri = player.a().b.a;
                        // Appending "" turns a null host into "null" and a missing port into "-1",
                        // so both compare as strings against the engine settings without throwing.
                        String host = uri.getHost() + "";
                        String port = uri.getPort() + "";
                        if (host.equalsIgnoreCase(Settings.engineHost) &&
                                port.equalsIgnoreCase(Settings.enginePort)) {
                            dialogShown = true;
                            Settings.statusText = "ok";
                            String s = "AceStream engine started playback, status ok";
                            PlayerUtils.logMessage(false, s);
                        }
                    } catch (Exception e) {
                        String sl = e.toString();
                        PlayerUtils.logMessage(false, sl);
                    }
                }

                // Runs once per playback start; q() clears the flag again after a started playback
                // fails.
                if (!Settings.playbackStarted) {
                    Settings.playbackStarted = true;
                    String play = "Prepared! Playing Url: ";
                    PlayerUtils.logMessage(false, play);
                    isPlayerActive = true;
                    scrollToChannel(Settings.scrollPos);

                    if (playbackController != null) {
                        playbackController.scheduleDelayedCheck();
                    }

                    // Bounds check before get(); an out-of-range position skips the per-channel
                    // work.
                    if ((ChannelList.channels != null) &&
                            (Settings.scrollPos >= 0) && (Settings.scrollPos < ChannelList.channels.size())) {
                        Channel channel = ChannelList.channels.get(Settings.scrollPos);
                        channel.selected = false;

                        String favTag = channel.favTag;

                        // A cached value for this channel's favTag is applied before measuring,
                        // and the last argument tells measureFrameRate whether one was found. If
                        // reading it fails, this falls back to measuring as if nothing was cached.
                        if ((Settings.epgCache != null) && (Settings.epgCache.has(favTag))) {
                            try {
                                Settings.zoomLevel = (float) Settings.epgCache.getDouble(favTag);
                                play = "Frame rate " + Settings.zoomLevel + " found for " + favTag;
                                PlayerUtils.logMessage(false, play);
                                EpgLoader.refreshEpg(MainActivity.this);
                                measureFrameRate(MainActivity.this, player, favTag, true);
                            } catch (Exception e) {
                                ErrorLogger.logError(e,
                                        ErrorLogger.newMessage("Error setting frame rate from FrameRates: "), true);
                                measureFrameRate(MainActivity.this, player, favTag, false);
                            }
                        } else {
                            measureFrameRate(MainActivity.this, player, favTag, false);
                        }
                    } else if (Settings.volume <= 0.0f) {
                        measureFrameRate(MainActivity.this, player, "", false);
                    }

                    // Ace Link entry: if its original URL is not in favorites, offer to add it;
                    // otherwise store the edited URL there and replay the channel that carries the
                    // original URL.
                    if (Settings.scrollPos == ChannelList.indexOfAceLink()) {
                        Channel channel = ChannelList.channels.get(Settings.scrollPos);
                        String template = channel.originalVideoUrl;
                        int i = EpgLoader.indexOfJsonKey(Settings.favorites, "url", template);

                        if (i < 0) {
                            showAddFavoriteDialog(MainActivity.this, Settings.favorites);
                        } else {
                            try {
                                String url = ChannelList.channels.get(Settings.scrollPos).videoUrl;
                                Settings.favorites.getJSONObject(i).put("url", url);
                                // i is reused: from here it indexes the channel list, not the
                                // favorites array.
                                i = ChannelList.indexOfUrl(template);
                                channel = ChannelList.channels.get(i);
                                channel.videoUrl = url;
                                playChannel(i);
                                saveSettings();
                                showToast(R.string.toast_saved_changes, true, false);
                            } catch (Exception e) {
                                play = "Error setting Ace Link url after edit: ";
                                play += e.toString();
                                PlayerUtils.logMessage(true, play);
                            }
                        }
                    } else if (Settings.scrollPos == ChannelList.indexOfWebpageVideo()) {
                        Channel channel = ChannelList.channels.get(Settings.scrollPos);
                        String template = channel.originalVideoUrl;
                        int i = EpgLoader.indexOfJsonKey(Settings.history, "url", template);

                        if (i < 0) {
                            showAddFavoriteDialog(MainActivity.this, Settings.history);
                        } else {
                            try {
                                String url = ChannelList.channels.get(Settings.scrollPos).videoUrl;
                                Settings.history.getJSONObject(i).put("url", url);
                                i = ChannelList.indexOfUrl(template);
                                channel = ChannelList.channels.get(i);
                                channel.videoUrl = url;
                                playChannel(i);
                                saveSettings();
                                showToast(R.string.toast_saved_changes, true, false);
                            } catch (Exception e) {
                                play = "Error setting Web Page url after edit: ";
                                play += e.toString();
                                PlayerUtils.logMessage(true, play);
                            }
                        }
                    }
                }

                // Hides the buffering indicator on every switch to playing, not only the first.
                setBufferingVisible(false, "");
            }
        }

        @Override
        public void q(r0 error) {
            String playerError;
            if (ChannelList.channels != null) {
                // For an empty list size() - 1 is -1, so nothing below runs.
                if ((Settings.scrollPos >= 0) && (Settings.scrollPos <= (ChannelList.channels.size() - 1))) {
                    // While recovery is paused, errors are ignored entirely, including the retry
                    // count.
                    if (!Settings.errorRecoveryPaused) {
                        isPlayerActive = false;
                        playerError = "Got error, restarting everything...\nError: ";
                        playerError = ErrorLogger.newMessage(playerError).append(error.toString()).toString();
                        PlayerUtils.logMessage(false, playerError);
                        Channel channel = ChannelList.channels.get(Settings.scrollPos);
                        JSONObject rootJson = Settings.rootJson;

                        // Removes the entry keyed by the failing channel's URL before any retry.
                        if (rootJson.has(channel.videoUrl)) {
                            rootJson.remove(channel.videoUrl);
                        }

                        // Never started and auto-switch on: mark this channel and move on,
                        // wrapping after the last. With 10 channels, index 9 goes to 0 and index 4
                        // goes to adjustRadioIndex(5).
                        if ((!Settings.playbackStarted) && (Settings.autoSwitchOnError)) {
                            channel.selected = true;
                            playerError = "Not playing, switching to another channel...";
                            PlayerUtils.logMessage(false, playerError);
                            if (Settings.scrollPos < (ChannelList.channels.size() - 1)) {
                                Settings.scrollPos = adjustRadioIndex(Settings.scrollPos + 1);
                            } else {
                                Settings.scrollPos = 0;
                            }
                            playChannel2(Settings.scrollPos);
                        } else {
                            playerError = "Was playing, restarting same channel playback...";
                            PlayerUtils.logMessage(false, playerError);
                            // A playback that had started is marked not started and the player is
                            // released; one that never started with auto-switch off is replayed at
                            // once.
                            if (Settings.playbackStarted) {
                                Settings.playbackStarted = false;
                                releasePlayer(player, hasNetworkError(MainActivity.this, error));
                            } else {
                                playChannel2(Settings.scrollPos);
                            }
                        }
                        // Counts every handled error, whichever branch ran.
                        retryCount += 1;
                        updateDebugInfo();
                    }
                }
            }
        }
    }

    public class ReloadListener implements p1.e_2 {

        @Override
        public void h0(boolean isPlaying) {
            if (isPlaying) {
                // Only records readiness; a later pause does not clear it.
                pendingReady = true;
            }
        }

        @Override
        public void q(r0 error) {
            handleReloadError();
        }
    }


}
