/*
 * Runs the main TV screen. It drives three ExoPlayer instances (main, picture-in-picture and
 * radio), a browsing fragment, an EPG guide and several overlays, and it handles popup-menu
 * choices for channels, categories, playlists and backups. Playback starts through startChannel,
 * restoreLastChannel or startPlayback, which build the main player with AppUtils.createPlayer and
 * hand it to startPlaybackWithRetry. After onResume schedules its first run, stallCheckTask
 * reschedules itself every AppState.connectTimeoutMs to restart stalled players. Most state lives
 * in static fields of AppState and ChannelList, and saveSettings and loadPreferences mirror it
 * into one SharedPreferences file named after the package. Sign-in begins in onStart, flows
 * through onSignInResult into requestBackendAuth, and always ends in refreshPlayback, which
 * schedules the channel-list load on channelGate.
 */
package org.galletor.ace;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.http.HttpResponseCache;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import app.core.AceLinkNameDialogListener;
import app.core.Channel;
import app.core.AddRadioPlaylistTask;
import app.core.ChannelList;
import app.core.DelayedTaskScheduler;
import app.core.AppState;
import app.core.ChannelListLoadTask;
import app.core.StringToastRunnable;
import app.core.QrCodeEncoder;
import app.core.ResIdToastRunnable;
import app.core.AppUtils;
import app.core.FrameRateListener;
import app.core.ResetSelectionClickListener;
import app.core.EpgManager;
import app.core.Marker;
import app.core.ChannelUnlockTask;
import app.core.SystemDialogWatcher;
import app.core.WebStreamSniffer;

import app.server.WebServer;
import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

import android.util.Base64;
import androidx.fragment.app.FragmentActivity;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import app.core.ChannelSelectRunnable;
import app.core.EpgLoadTask;
import app.core.ShowBrowsingLayoutTask;
import app.core.MainConditionalRunnable;
import app.core.PlaylistLoadTask;
import app.core.RadioChannelLabelTask;
import app.core.AcceptAllFilter;
import app.core.RadioTrackListener;
import app.core.EpgCacheReset;
import app.core.PlaylistResponseCallback;
import app.core.RadioLoadErrorListener;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

import android.app.Activity;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.jakewharton.threetenabp.AndroidThreeTen;
import app.core.MainSignInFailureListener;
import app.core.ResetCancelListener;
import app.core.ResetClickListener;
import app.core.BackupImportListener;
import app.core.SignInSuccessListener;
import app.core.EpgGuideFragment;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executor;

import android.app.Service;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import app.core.RefreshClickListener;
import app.core.LongClickToggleListener;
import app.core.NtpTimeSyncTask;
import app.core.KeyHandler;
import app.core.ActivityCallbackStub;
import app.server.MdnsServiceListener;
import app.util.ErrorLogger;
import java.io.File;
import java.net.CookieHandler;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.TimeZone;

import android.text.InputType;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import app.core.InputDialogClickListener;
import app.core.FilePickerLaunchTask;
import app.core.PlaylistQrRunnable;
import app.core.DropdownToggleListener;
import app.core.ResetCancelClickListener;
import app.core.OpenPlaylistPickerTask;
import app.core.CategoryRenameTask;
import app.core.CancelAndResetClickListener;
import app.core.RenameChannelListener;
import app.core.ChannelRemover;
import app.core.CategoryResetRunnable;
import app.core.ResetFlagOnCancelListener;
import app.core.ShareSettingsClickListener;
import app.core.CancelResetClickListener;
import app.core.ShowQrCodeTask;
import app.core.ShowSharePlaylistDialogTask;
import app.core.RenameCategoryClickListener;
import app.core.RemoveSelectedItemListener;
import app.core.AutoCompleteLongClickListener;
import app.core.CategoryRenamer;
import app.core.DismissResetListener;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.core.PlaylistLoadRunnable;
import app.core.MainCancelListener;
import app.core.RadioResponseListener;
import app.core.EngineStatusCallback;
import app.core.PlayChannelRunnable;
import app.core.RadioErrorCallback;
import app.core.CancelOnClickListener;
import app.core.TimedEntry;
import app.core.EngineNotFoundCallback;
import app.core.ConnectionFailureListener;
import app.core.SelectItemClickListener;
import app.core.RadioHintHider;
import app.core.ChannelMenuIfUnlockedTask;
import org.threeten.bp.LocalTime;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import epg.model.EpgGroup;
import java.util.ArrayList;

import android.os.Parcel;
import android.view.Gravity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import app.core.EpgLoader;
import app.core.RadioDialogRunnable;
import app.core.EngineLanScanTask;
import app.core.ChannelRenameClickListener;
import app.core.ResetFlagCancelListener;
import app.core.PlaylistRenameClickListener;
import app.core.MainAdapterRefreshRunnable;
import app.core.RemoteKeyUnlockListener;
import app.core.DialogCancelRunnableListener;
import app.core.OkClickListener;
import app.core.EditPlaylistListener;
import app.core.ResetFrameRateCancelListener;
import app.core.SelectSourceClickListener;
import app.core.ChannelLockTask;
import java.util.Collections;

import android.net.Uri;
import android.view.ViewPropertyAnimator;
import app.core.BackupSaveRunnable;
import app.core.PasswordReentryTask;
import app.core.ViewShowRunnable;
import app.core.PasswordRestoreTask;
import app.core.ResetOnCancelListener;
import app.core.PlaylistCancelListener;
import app.core.ResetUrlOverridesTask;
import app.core.RestoreChannelIfUnlockedTask;
import app.core.CancelDialogClick;
import app.core.ResetListsClickListener;
import app.core.FocusAndShowTask;
import app.core.CancelResetDialogListener;
import app.core.OpenWebpageVideoListener;
import app.core.OpenAceLinkListener;
import app.core.AceLinkOpener;
import app.core.CancelResetListener;
import app.core.PlaylistDialogTask;
import app.core.ViewHideTask;

import app.core.CancelClickListener;
import app.core.RestartCancelListener;
import app.core.ResumeConfirmListener;

/**
 * Main activity with the player, browsing fragment, web view, EPG and debug overlays. Its onCreate
 * also starts process-wide pieces: the cookie handler, HTTP cache, web server, mDNS announcement
 * and time sync.
 *
 * Main screen that holds the player, the playlist list and the EPG layout, and handles popup menu
 * choices.
 *
 * Hosts the channel list, the player views and three player listeners; much of its state lives in
 * static fields of AppState and ChannelList.
 */
public class MainActivity extends FragmentActivity implements PopupMenu.OnMenuItemClickListener, Marker {

    // =========================================================
    // Toast Visibility Helper
    // =========================================================

    // Holds the toast currently shown and whether toasts are suppressed
    public static class ToastVisibility {

        /**
         * Last toast made by showToast or showToastText. The next immediate toast cancels it
         * first, so at most one of these toasts is on screen from this path.
         */
        public static Toast currentToast;
        /**
         * While true, no new immediate toast is created. showToast and showToastText only ever
         * raise it (once the activity is no longer alive), onStop raises it, and onStart and
         * onResume clear it.
         */
        public static boolean toastPending;

        /**
         * Returns {@code true} if the last toast has a view attached to a visible window
         * of a live context.
         */
        public static boolean isToastVisible() {
            // Starts false and turns true only when every link in the chain exists and the window
            // is visible. A null toast, a null view, a dead context or any exception thrown while
            // reading the view leaves it false.
            boolean toastStatus = false;
            try {
                if (currentToast != null && currentToast.getView() != null) {
                    // The window-visibility read only happens for a view whose context
                    // AppUtils.isActivityAlive still accepts, so a toast left over from a finished
                    // activity reports false.
                    if (AppUtils.isActivityAlive(currentToast.getView().getContext())) {
                        toastStatus = currentToast.getView().getWindowVisibility() == View.VISIBLE;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return toastStatus;
        }
    }

    /**
     * Shared by the whole process, because it is installed as the default CookieHandler.
     * Static, so one cookie store is shared by every instance of this activity.
     */
    public static final CookieManager cookieManager = new CookieManager();
    public TextView channelNameView;
    public TextView titleView;
    /**
     * Cleared by checkEngine and set by MainPlaybackListener once playback comes from the
     * configured engine host and port. startLocalNetworkSearch only schedules a LAN scan while
     * this is false and the status is not ok.
     */
    public boolean engineCheckDone;
    public TextView clockView;
    public LinearLayout epgLayout;
    public ProgressBar epgProgress;
    public TextView statsView;
    public TextView loadingTextView;
    public ListView channelList;
    public ListView groupList;
    public ListView radioList;
    public JSONArray radioStations;
    public LinearLayout controlsLayout;
    public FrameLayout splashView;
    /**
     * onCreate assigns this and browsingFragment from the same fragment id, so both names refer to
     * one object.
     */
    public MainFragment mainFragment;

    public EpgGuideFragment programGuide;
    public WebStreamSniffer webpageLoader;
    /**
     * Sign-in client, despite its name. onStart builds it only when Play Services are available
     * and sign-in is not disabled. startSignIn and fetchGoogleToken call into it, so both need
     * onStart to have set it first.
     */
    public GoogleSignInClient epgLoader;
    /**
     * Main video player. AppUtils.createPlayer receives the current instance and returns the one
     * to keep, so every start assigns the result back here. releasePlayer sets it to null, and the
     * watchdog and debug text skip a null player.
     */
    public SimpleExoPlayer player;
    /**
     * Picture-in-picture player. Here it is only read: by the stall watchdog, by
     * PipListener.onPlayerError and through pipView visibility.
     */
    public SimpleExoPlayer secondaryPlayer;
    /**
     * Audio-only player built by playInternetRadio. stopPlayer stops and releases it but keeps the
     * reference, and the next radio start replaces it.
     */
    public SimpleExoPlayer radioPlayer;
    public MainPlaybackListener playbackListener;
    public RadioPlayerListener radioListener;
    public PipListener pipListener;
    /**
     * EPG source for the current playlist. loadEpgForPlaylist flags the previous instance as
     * cancelled and replaces it. showChannelInfo and toggleEpg read its isLoaded and programmes.
     */
    public EpgManager currentEpg;
    /**
     * Volley queue created once in onStart. Every network helper here (auth, share upload, engine
     * check, radio and playlist fetches) adds to it.
     */
    public RequestQueue requestQueue;
    public ProgressBar loadingBar;
    /**
     * Expiry date for offline authorization. It is formatted yyyy-MM-dd, encrypted with the
     * account id after a good backend reply, persisted as expiry_date, and decrypted again when
     * the backend cannot be used.
     */
    public String expiryDate = "";
    public TextView epgProgramView;
	/**
	 * Date in yyyyMMdd form of the last auto-backup. saveBackup compares it with today to allow at
	 * most one unforced auto-backup per day.
	 */
	public String lastAutoBackupDate = "";
    public TextView epgChannelNameView;
    /**
     * Filled by serviceConnection when the binding completes. onDestroy clears its activity
     * back-reference and stops it.
     */
    public ScreenOffService screenOffService;
    public TextView debugView;
    public String lastUrl = "";
    public String lastTitle = "";
    public int scrollPos = 0;
    public PlayerView playerView = null;
    public View pipView = null;
    /**
     * Set by showPlaylistDialog and cleared by openPlaylist. While it is set, showStatusToast
     * stays silent, onStart skips the sign-in hint, and onResume re-adds the playlist service rows
     * and focuses the playlist list.
     */
    public boolean playlistDialogShown = false;
    public boolean filePickerOpen = false;
    /**
     * True only after toggleEpg(true) has put the guide fragment on screen. toggleEpg(false) reads
     * it to decide between re-scrolling the guide and hiding it.
     */
    public boolean epgVisible = false;
    /**
     * Created empty by showPlaylistDialog, then filled and shown by PlaylistDialogTask on the UI
     * thread.
     */
    public AlertDialog dialog = null;
    public int selectedIndex = 0;
    public SharedPreferences prefs = null;
    /**
     * Gate for the stall watchdog. startChannel, restoreLastChannel, openPlaylist and
     * onPlayerError clear it. Only MainPlaybackListener sets it, on the first playing transition
     * of a start, so a start that never plays is never stall-checked.
     */
    public boolean isPlayerActive = false;
    /**
     * Schedules ChannelListLoadTask. refreshPlayback cancels before scheduling, so at most one
     * list load waits here, and onStop cancels it as well.
     */
    public final DelayedTaskScheduler channelGate = new DelayedTaskScheduler();
    /**
     * Counts player errors handled by MainPlaybackListener. It is only displayed in the debug
     * overlay.
     */
    public int retryCount = 0;
    /**
     * Counts main and PiP stalls found by the watchdog. Like retryCount, it only appears in the
     * debug text.
     */
    public int stallCount = 0;
    public SystemDialogWatcher menuState = null;
    /**
     * Positions relative to the window from the previous watchdog tick, one for each player. Each
     * one is set to -1 after a stall, so the following tick compares against a fresh start instead
     * of the frozen value.
     */
    public long lastPlayerPosition = -1L;
    public long lastPipPosition = -1L;
    public long lastRadioPosition = -1L;
    /**
     * Set by PipListener when PiP playback starts and cleared by scheduleUiTask. The watchdog
     * checks the PiP player only while this is set and pipView is shown.
     */
    public boolean pipStarted = false;
    /**
     * Set by RadioPlayerListener when radio playback starts and cleared by stopPlayer. It gates
     * the radio part of the stall check.
     */
    public boolean radioStarted = false;
    public final DelayedTaskScheduler epgScheduler = new DelayedTaskScheduler();
    public final DelayedTaskScheduler overlayScheduler = new DelayedTaskScheduler();
    /**
     * Carries the watchdog's repeat runs. The first run is scheduled on stallCheckCallbacks from
     * onResume, and stallCheckTask then reschedules itself here.
     */
    public final DelayedTaskScheduler stallRecheckScheduler = new DelayedTaskScheduler();
    /**
     * Stall watchdog. A player counts as alive only while isPlaying() is true and its window-relative
     * position has moved since the last tick. Otherwise a recovery step runs.
     */
    public final Runnable stallCheckTask = new Runnable() {
        @Override
        public void run() {
            // The debug statistics are refreshed on every tick, even when isPlayerActive is false
            // and no stall check runs.
            updateDebugInfo();
            // The shared log buffer is copied into the debug text view only while the debug
            // overlay is visible, so a hidden overlay costs nothing.
            if (controlsLayout.isShown()) {
                ((TextView) findViewById(R.id.tvDebug)).setText(AppUtils.logBuffer);
            }
            if (isPlayerActive) {
                // Checks run only when stallCheckWhenNotPlaying is set or the player is playing,
                // and never while stallCheckSuspended is set.
                if (player != null && (AppState.stallCheckWhenNotPlaying || player.isPlaying()) && !AppState.stallCheckSuspended) {
                    long newPlayerPos = getAbsolutePosition(player);
                    // Both conditions are needed for a healthy tick. For example, positions 5000
                    // then 5000 one tick apart count as a stall even if isPlaying() still reports
                    // true, and a moving position counts as a stall while isPlaying() is false.
                    if (player.isPlaying() && newPlayerPos != lastPlayerPosition) {
                        // Still playing, do nothing
                        lastPlayerPosition = newPlayerPos;
                        stallRestarts = 0;
                    } else {
                        AppUtils.logMessage(false, "Stall detected, restarting stream!");
                        stallCount++;
                        lastPlayerPosition = -1L;
                        // Main-player escalation on consecutive stalls: the first restart passes
                        // false, the second passes true, and the third replays the channel at
                        // AppState.scrollPos. Any healthy tick resets the count to 0.
                        if (stallRestarts < 2) {
                            restartPlayer(player, stallRestarts > 0);
                            stallRestarts++;
                        } else {
                            stallRestarts = 0;
                            startChannel(AppState.scrollPos);
                        }
                    }
                    // check if pip is playing
                    if (secondaryPlayer != null && pipView.isShown() && pipStarted) {
                        // This block sits inside the main-player branch, so the PiP and radio
                        // checks only run on ticks where the main player itself is checked.
                        long newPipPos = getAbsolutePosition(secondaryPlayer);
                        if (secondaryPlayer.isPlaying() && newPipPos != lastPipPosition) {
                            // Still playing, do nothing
                            lastPipPosition = newPipPos;
                            pipStallRestarts = 0;
                        } else {
                            AppUtils.logMessage(false, "PIP Stall detected, restarting stream!");
                            stallCount++;
                            lastPipPosition = -1L;
                            // The PiP recovery alternates instead of escalating. The first stall
                            // restarts without clearing, the next one with clearing, then the
                            // count returns to 0 and the cycle repeats. A PiP stall never replays
                            // the channel.
                            restartPlayer(secondaryPlayer, pipStallRestarts > 0);
                            if (pipStallRestarts == 0) {
                                pipStallRestarts++;
                            } else {
                                pipStallRestarts = 0;
                            }
                        }
                    }
                    // Check the radio player only while the main player is muted
                    if (radioPlayer != null && player.getVolume() == 0.0F && radioStarted) {
                        long newRadioPos = getAbsolutePosition(radioPlayer);
                        if (radioPlayer.isPlaying() && newRadioPos != lastRadioPosition) {
                            // Still playing, do nothing
                            lastRadioPosition = newRadioPos;
                        } else {
                            AppUtils.logMessage(false, "Radio stall detected, restarting stream!");
                            lastRadioPosition = -1L;
                            // A radio stall always restarts without clearing. There is no counter
                            // and no escalation, so every stalled tick simply re-prepares the same
                            // item.
                            restartPlayer(radioPlayer, false);
                        }
                    }
                }
            }
            // repeat all checks after the configured delay
            stallRecheckScheduler.scheduleDelayed(MainActivity.this, this, AppState.connectTimeoutMs);
        }
    };
    /**
     * Reused Period holder for getAbsolutePosition, filled by timeline.getPeriod on each call
     * instead of allocating one per tick.
     */
    public final Timeline.Period windowPeriod = new Timeline.Period();
    /**
     * Consecutive main-player stalls: 0, 1, then a channel replay. Any healthy tick sets it back
     * to 0.
     */
    public int stallRestarts = 0;
    /**
     * PiP stall toggle. It only ever holds 0 or 1 and decides whether the next PiP restart clears
     * the media item.
     */
    public int pipStallRestarts = 0;
    public Runnable pendingTask = null;
    public final DelayedTaskScheduler hideScheduler = new DelayedTaskScheduler();
    /**
     * True between onServiceConnected and onServiceDisconnected or unbinding. onDestroy only
     * unbinds while it is true.
     */
    public boolean serviceBound = false;
    /**
     * Binds ScreenOffService and hands it a reference to this activity. onDestroy undoes both. The
     * callbacks arrive asynchronously after bindService in onCreate, so screenOffService is null
     * until then.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast to ScreenOffService.LocalBinder works only for an in-process binder, which
            // this local service binding provides.
            ScreenOffService.LocalBinder localBinder = (ScreenOffService.LocalBinder) binder;
            ScreenOffService service = screenOffService = localBinder.getService();
            serviceBound = true;
            service.activity = MainActivity.this;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes here. The service keeps its activity reference until onDestroy
            // clears it.
            serviceBound = false;
        }
    };
    public final DelayedTaskScheduler signInScheduler = new DelayedTaskScheduler();

    static {
        // Runs once when the class is loaded, before onCreate installs cookieManager as the
        // default handler, so every cookie is accepted from the first request on.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    }

    /**
     * Resets AppState.lastFrameRate to 0, then takes the rate from the player's current video
     * format when that format reports one above zero, and applies the display mode at once.
     * Otherwise it attaches a FrameRateListener to measure the rate from frame metadata, and
     * isReMeasured only changes the log text and what the listener is given. With a null player
     * the rate simply stays 0.
     */
    public static void measureFrameRate(MainActivity a, SimpleExoPlayer player, String name,
                                        boolean isReMeasured) {
        AppState.lastFrameRate = 0.0F;
        if (player != null) {
            Format format = player.getVideoFormat();
            if (format != null && format.frameRate > 0.0F) {
                AppState.lastFrameRate = format.frameRate;
                EpgLoader.applyDisplayMode(a);
                return;
            }
            AppUtils.logMessage(
                    false, "Starting frame rate " + (isReMeasured ? "re-" : "") + "measurement for " + name + "...");
            player.setVideoFrameMetadataListener(new FrameRateListener(a, player, isReMeasured, name));
        }
    }

    /**
     * Offers to store the link that just played into targetList, which is AppState.favorites or
     * AppState.webPages. It does nothing unless AppState.authorized. Yes goes to
     * AceLinkNameDialogListener, while no and cancel go to shared reset listeners.
     */
    public static void showAddFavoriteDialog(MainActivity a, JSONArray targetList) {
        if (AppState.authorized) // only when authorized
        {
            final AlertDialog nameDialog = new AlertDialog.Builder(a).setTitle(
                    a.getString(R.string.dialog_title_add_to_found_in_ace))
                    .setPositiveButton(
                            R.string.btn_yes, new AceLinkNameDialogListener(a, targetList))
                    .setNegativeButton(R.string.btn_no, ResetSelectionClickListener.instance)
                    .setOnCancelListener(ResetFlagCancelListener.instance)
                    .create();
            // give the positive button focus
            AppState.menuEnabled = false;
            nameDialog.show();
            // AlertDialog.getButton only returns a button after show(), so focus is requested
            // after showing. The null check covers a dialog without that button.
            final Button button = nameDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.requestFocus();
            }
        }
    }

    /**
     * Answers whether restartPlayer should clear the media item. Only source-type errors qualify.
     * For example, a renderer error returns false at once, even if its cause chain holds a
     * BehindLiveWindowException.
     */
    public static boolean isBehindLiveWindow(MainActivity a, ExoPlaybackException error) {
        // If it is a source error, search the exception chain for a BehindLiveWindowException.
        if (error.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        // Walks the whole cause chain, so a BehindLiveWindowException wrapped at any depth is found.
        for (Throwable cause = error.getSourceException(); cause != null; cause = cause.getCause()) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the multi-line debug text only while controlsLayout is shown. With no player nothing
     * is updated. The values come from the player, the installed HTTP cache, AppState and the
     * channel at scrollPos.
     */
    public final void updateDebugInfo() {
        if (player == null) {
            return;
        }
        if (controlsLayout.isShown()) {
            // 0 when the buffered position or the duration is unknown, 100 for a zero duration;
            // otherwise buffered position * 100 / duration, clamped to 0..100.
            int per = player.getBufferedPercentage();
            // update text views with player statistics
            String debugText = "App version: " + "1.2" + "." + 372 + "\nBuffer percent: "
                    + per + "\nCurrent position: " + player.getCurrentPosition() + "\nPlaying: "
                    + ((player != null && player.isPlaying())) + "\nErrors: " + retryCount + "\nStalls: " + stallCount
                    + "\nLocale: " + Locale.getDefault().toString() + "\n";
            // getInstalled is null when onCreate could not install the cache or exitApp closed it,
            // and the text then says "No cache" instead of the hit statistics.
            HttpResponseCache c = HttpResponseCache.getInstalled();
            debugText += c != null ? "Network count: " + c.getNetworkCount() + "\nHit count: " + c.getHitCount()
                    + "\nRequest count: " + c.getRequestCount() : "No cache";
            debugText += "\nAuthorized: " + AppState.authorized;
            // Printed only when scrollPos is inside the list. The value is the channel's selected
            // flag, which MainPlaybackListener sets when a start fails and clears when playback
            // begins.
            if (ChannelList.channels != null && AppState.scrollPos <= (ChannelList.channels.size() - 1))
                debugText += "\nPlayback Error: " + ChannelList.channels.get(AppState.scrollPos).selected;
            // Media details appear only while playing, since the video format is read from the
            // live player.
            if (player != null && player.isPlaying()) {
                debugText += "\nMedia info: " + AppUtils.formatStreamInfo(player.getVideoFormat(), true)
                        + "\nTunneling: " + (AppState.tunnelSupported ? "can" : "cannot");
            }
            debugText += "\nAce status: " + AppState.aceStatus;
            statsView.setText(debugText);
        }
    }

    /**
     * Shows a QR code of the given channel URL. The browsing layout fades out, both EPG panels are
     * hidden, the label is set, and the encoded URL is placed in the overlay image before the
     * overlay becomes visible.
     */
    public final void showQrCode(String streamUrl) {
        showBrowsingLayout(false, null);
        findViewById(R.id.epgInfo).setVisibility(View.GONE);
        epgLayout.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.mainQRCodeLabel)).setText(getString(R.string.label_channel_qrcode));
        QrCodeEncoder qrEncoder = new QrCodeEncoder(32);
        // Replace localhost with the device address so other devices can open the stream
        String encodeMe = AppUtils.toStreamUrl(streamUrl, true)
                .replace("127.0.0.1", AppState.deviceIp);
        ((ImageView) findViewById(R.id.qrcodeViewMain)).setImageBitmap(qrEncoder.encodeQr(encodeMe, 12));
        findViewById(R.id.qrCodeLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Requests a channel-list reload. force also drops AppState.playlist before scheduling. While
     * a reload is pending, later calls only set channelsLoaded. openPlaylist is one place that
     * clears the pending flag so a new reload can be scheduled.
     */
    public void refreshPlayback(boolean force) {
        // channelsLoaded is set even when a reload is pending. Only the scheduling is guarded.
        AppState.channelsLoaded = true;
        if (!AppState.loadPlaylistPending) {
            // prevent reentrance
            AppState.loadPlaylistPending = true;
            // cancel pending reloads
            channelGate.cancelTask();
            if (force) AppState.playlist = null;
            // schedule reloading the channel list
            channelGate.scheduleTask(new ChannelListLoadTask(this));
        }
    }

    /**
     * Toast for a string resource. shouldDevify selects LENGTH_LONG instead of LENGTH_SHORT. With
     * showImmediately the current toast is cancelled and a new large toast is made here. Otherwise
     * a ResIdToastRunnable is handed to a one-shot pool.
     */
    public void showToast(int message, boolean shouldDevify, boolean showImmediately) {
        // The flag only turns on here, never off, so one call made while the activity is dead
        // silences every immediate toast until onStart or onResume clears it.
        ToastVisibility.toastPending = ToastVisibility.toastPending || !AppUtils.isActivityAlive(this);
        if (showImmediately) {
            try {
                // First, cancel the toast currently shown
                if (ToastVisibility.currentToast != null && AppUtils.isActivityAlive(this)) {
                    ToastVisibility.currentToast.cancel();
                }
                // Then, if toasts are not suppressed, create a new toast
                if (!ToastVisibility.toastPending) {
                    Toast newToast = AppUtils.makeLargeToast(
                            this, message, shouldDevify ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                    ToastVisibility.currentToast = newToast;
                    if (newToast != null) {
                        newToast.show();
                    }
                }
            } catch (Exception e) {
                AppUtils.logMessage(true, "MyToast makeText error: " + e.getMessage());
            }
        } else {
            // Show the toast from a background task
            ResIdToastRunnable task = new ResIdToastRunnable(this, message,
                    shouldDevify ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            // A fresh single-thread pool per call. Zero keep-alive and shutdown right after
            // scheduling mean the pool takes no further work and keeps no idle thread.
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
            executor.setRemoveOnCancelPolicy(true);
            executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            executor.setKeepAliveTime(0L, TimeUnit.MILLISECONDS);
            executor.schedule(task, 0L, TimeUnit.MILLISECONDS);
            executor.shutdown();
        }
    }

    // Stops background work, closes the HTTP cache and ends the app.
    public void exitApp() {
        // The ticker here is the one onStop arms with restartTicker. It is cancelled before the
        // server stops and the process ends.
        AppUtils.ticker.cancelTask();
        // Stops the static web server that onCreate started for the whole process.
        WebServer.stopServer();
        try {
            HttpResponseCache c = HttpResponseCache.getInstalled();
            // Closing the installed cache also flushes it. An IOException is only logged and the
            // exit continues.
            if (c != null) c.close();
        } catch (IOException e) {
            AppUtils.logMessage(true, "HTTP response cache deletion failed:" + e);
        }
        // The task is removed from recents before System.exit, because exiting ends the process at
        // once and no later lifecycle callback runs.
        finishAndRemoveTask();
        // kill entire application process
        System.exit(0);
    }

    /**
     * Same flow as showToast, but for a ready-made string. It uses makeLargeMessageToast in the
     * immediate case and StringToastRunnable in the background case, with the same suppression
     * rules.
     */
    public void showToastText(String message, boolean shouldDevify, boolean showImmediately) {
        ToastVisibility.toastPending = ToastVisibility.toastPending || !AppUtils.isActivityAlive(this);
        if (showImmediately) {
            try {
                // First, cancel the toast currently shown
                if (ToastVisibility.currentToast != null && AppUtils.isActivityAlive(this)) {
                    ToastVisibility.currentToast.cancel();
                }
                // Then, if toasts are not suppressed, create a new toast
                if (!ToastVisibility.toastPending) {
                    Toast newToast = AppUtils.makeLargeMessageToast(
                            this, message, shouldDevify ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                    ToastVisibility.currentToast = newToast;
                    if (newToast != null) {
                        newToast.show();
                    }
                }
            } catch (Exception e) {
                AppUtils.logMessage(true, "MyToast makeText error: " + e.getMessage());
            }
        } else {
            // Show the toast from a background task
            StringToastRunnable task = new StringToastRunnable(this, message,
                    shouldDevify ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
            executor.setRemoveOnCancelPolicy(true);
            executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            executor.setKeepAliveTime(0L, TimeUnit.MILLISECONDS);
            executor.schedule(task, 0L, TimeUnit.MILLISECONDS);
            executor.shutdown();
        }
    }

    /**
     * Opens the interactive sign-in screen. Its result comes back in onActivityResult under
     * REQUEST_SIGN_IN. Without Play Services only the status toast is shown.
     */
    public void startSignIn() {
        if (AppState.playServicesAvailable) {
            Intent intent = epgLoader.getSignInIntent();
            startActivityForResult(intent, REQUEST_SIGN_IN);
        } else {
            showStatusToast();
        }
    }

    // Keep track of player position relative to its window start time.
    public final long getAbsolutePosition(SimpleExoPlayer player) {
        long positionMs = player.getCurrentPosition();
        try {
            Timeline timeline = player.getCurrentTimeline();
            // An empty timeline has no periods, so getPeriod would fail. The raw position is
            // returned unchanged in that case.
            if (!timeline.isEmpty()) {
                // For example, a period that starts 2000 ms before its window (positionInWindowMs
                // -2000) turns a player position of 12000 into 14000.
                positionMs -= timeline.getPeriod(player.getCurrentPeriodIndex(), windowPeriod).getPositionInWindowMs();
            }
        } catch (Exception e) {
            // On any error the raw player position is still returned, so the watchdog keeps
            // comparing numbers instead of failing.
            AppUtils.logMessage(true, "getAbsolutePosition error: " + e.getMessage());
        }
        return positionMs;
    }

    // Moves an index that points to a radio station back to the nearest non-radio channel
    public final int adjustRadioIndex(int index) {
        // Null list: the index comes back unchanged. Out-of-range index: it becomes 0. A non-radio
        // entry is returned as is. For a radio entry, the backward search runs only when moving
        // down (index <= current) or when AppState.scrollPos is 0 or less. Otherwise the method
        // falls through to 0. Example with [tv, radio, radio] and index 2: current 3 gives 0 from
        // the search, and current 1 also gives 0, but from the fall-through.
        List<Channel> channels = ChannelList.channels;
        if (channels != null) {
            if (index >= 0 && index < channels.size()) {
                if (!channels.get(index).type.equalsIgnoreCase("radio")) {
                    return index;
                }
                int current = AppState.scrollPos;
                if (index <= current || current <= 0) {
                    for (int i = index; i >= 0; i--) {
                        if (!channels.get(i).type.equalsIgnoreCase("radio")) {
                            return i;
                        }
                    }
                    // Every entry from index down to 0 is radio, so the original index comes back
                    // even though it is a radio entry. For example, [radio, radio] with index 1
                    // and a current position of 2 returns 1.
                    return index;
                }
            }
            index = 0;
        }
        return index;
    }

    /**
     * UI task is scheduled before the player goes. stop(false) runs before release(), and the field is
     * nulled so the watchdog and debug view skip it.
     */
    public final void releasePlayer() {
        scheduleUiTask(false, false);
        // Release the player if it is not null
        if (player != null) {
            player.stop(false);
            player.release();
            player = null;
        }
        // stopPlayer also stops and releases the radio player and clears radioStarted, so after
        // this call neither main nor radio playback continues.
        stopPlayer();
        // With the flag off, the watchdog only checks the main player while it reports playing.
        AppState.stallCheckWhenNotPlaying = false;
    }

    /**
     * Copies the account into AppState: the ID token goes into playlistName and the account id
     * into channelName, with name and email parts in the other fields. requestBackendAuth then
     * runs in both cases. With a null result the token and id are empty, so it skips the network
     * call and only shows status and reloads.
     */
    public void onSignInResult(GoogleSignInAccount result) {
        AppUtils.logMessage(false, "Handling sign-in result...");
        if (result != null) {
            AppUtils.logMessage(false, "Sign-in result success, reading account data...");
            AppState.playlistName = result.getIdToken();
            AppState.channelName = result.getId();
            AppState.displayName = result.getDisplayName();
            AppState.channelId = result.getGivenName();
            AppState.channelEpg = result.getFamilyName();
            AppState.channelLogo = result.getEmail();
        } else {
            AppUtils.logMessage(false, "Sign-in failed, result is null");
            AppState.playlistName = "";
            AppState.channelName = "";
            AppState.displayName = "";
            AppState.channelId = "";
            AppState.channelEpg = "";
        }
        AppUtils.logMessage(false, "Requesting backend auth...");
        requestBackendAuth();
    }

    /**
     * Matching is a substring test against the lowercased string form of AppState.favoriteKeys, so a
     * short key can match a longer entry. With the flag, the key is favTag from its first "_",
     * e.g. "grp_News" becomes "_news". Without it, the key is "_" plus the name with spaces
     * replaced, e.g. "BBC One" becomes "_bbc_one".
     */
    public final boolean importFavorites(boolean setLogoBasedOnGroup) {
        Set<String> channelListAsSet = new HashSet<>();
        String channelsString = AppState.favoriteKeys.toString().toLowerCase();
        try {
            // Iterates ChannelList.recentChannels. If that list or a channel's favTag is null, the
            // exception is logged and false is returned.
            for (Channel channel : ChannelList.recentChannels) {
                String compString = setLogoBasedOnGroup
                        ? (channel.favTag.contains("_") ? channel.favTag.substring(channel.favTag.indexOf("_")) : channel.favTag)
                        .toLowerCase()
                        : "_" + channel.name.replaceAll(" ", "_").toLowerCase();
                if (channelsString.contains(compString)) {
                    channelListAsSet.add(channel.favTag);
                }
            }
            // add the matched channels to the favorites list
            AppState.favoriteKeys.addAll(channelListAsSet);
            // True when at least one channel matched. favoriteKeys only grows here, since addAll
            // never removes an entry.
            return !channelListAsSet.isEmpty();
        } catch (Exception e) {
            AppUtils.logMessage(true, "Error importing favorites: " + e.getMessage());
        }
        return false;
    }

    // Asks for the unlock password of a locked channel, or unlocks and plays it directly.
    public final void checkLockedStation(Channel sel) {
        // Null and unlocked channels are ignored, so the method only ever acts on a locked entry.
        if (sel != null && sel.isLocked()) {
            if (!AppState.unlocked) {
                showInputDialog(this, getString(R.string.dialog_title_enter_unlock_password), "",
                        new ChannelUnlockTask(this, sel), null);
            } else {
                // With the session already unlocked, the lock is removed for good: the fav tag
                // leaves lockedTags, which saveSettings persists as parent_lock, and playback
                // starts right away.
                AppState.lockedTags.remove(sel.favTag);
                sel.forcedLock = false;
                sel.startChannelPlayback(sel, this);
            }
        }
    }

    /**
     * Shows the loading text, then runs AddRadioPlaylistTask on the UI thread through a one-shot
     * pool. When the activity is not alive nothing is scheduled and the loading indicator stays
     * up.
     */
    public void loadUrlWithDialog(String channelName, String url, JSONArray header) {
        setBufferingVisible(true, getString(R.string.message_pb_loading, channelName));
        Runnable task = new AddRadioPlaylistTask(this, channelName, url, header);
        if (AppUtils.isActivityAlive(this)) {
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
            executor.setRemoveOnCancelPolicy(true);
            executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            executor.setKeepAliveTime(0L, TimeUnit.MILLISECONDS);
            executor.schedule(() -> runOnUiThread(task), 0L, TimeUnit.MILLISECONDS);
            executor.shutdown();
        }
    }

    /**
     * Fills the radio overlay with the channel's placeholder bitmap and station label. A null
     * channel changes nothing.
     */
    public final void showRadioInfo(Channel ch) {
        if (ch != null) {
            ((ImageView) findViewById(R.id.radioLogo)).setImageBitmap(ch.createPlaceholderBitmap());
            ((TextView) findViewById(R.id.radioStation))
                    .setText(getString(R.string.radio_station, ch.name));
        }
    }

    /**
     * Each password prompt is offered only while AppState.unlockAttempts is below this value. From
     * this count on, the reset toast replaces the prompt everywhere in this class.
     */
    public static final int MAX_UNLOCK_ATTEMPTS = 5;

    /**
     * Channel.type value for entries that are resolved by WebStreamSniffer or from rootJson
     * instead of played as given.
     */
    public static final String CONTENT_TYPE_WEBPAGE = "webpage";

    /**
     * Link prefixes. addAcestreamLink rewrites a link so it carries exactly one of them.
     */
    public static final String ID_ACESTREAM_PREFIX = "acestream://";
    public static final String ID_INFOHASH_PREFIX = "infohash://";

    public static final boolean PREF_VALUE_TRUE = true;

    /**
     * Endpoint for uploadShare's form-encoded POST.
     */
    public static final String API_SHARE = "https://astv.example/astv_api/share";
    /**
     * Shared by every main-player start, so a new start cancels the retry loop left by the
     * previous one.
     */
    public final DelayedTaskScheduler playbackRetryScheduler = new DelayedTaskScheduler();
    /**
     * Runs PlaylistLoadTask and BackupSaveRunnable. onStop cancels whatever is still pending on
     * it.
     */
    public final DelayedTaskScheduler backgroundGate = new DelayedTaskScheduler();
    public int statusCode = 0;
    public SystemDialogWatcher activityState = null;

    /**
     * Posts jsonData to API_SHARE for a recipient and reports the plain-text reply as a toast. The
     * form carries token, the sign-in ID token held in AppState.playlistName, and share, which is
     * Base64 of {email, data}. A recipient without @ gets a fixed mail domain appended, so "alice"
     * becomes "alice@" plus that domain.
     */
    public final void uploadShare(String userInfo, String jsonData) {
        setBufferingVisible(true, getString(R.string.message_pb_share_upload));
        if (!userInfo.contains("@")) {
            userInfo += "@gmail.com";
        }
        JSONObject encoded = new JSONObject();
        try {
            encoded.put("email", userInfo);
            // new JSONObject(jsonData) throws on invalid JSON. That lands in the outer catch,
            // which hides the indicator and shows the upload error toast.
            encoded.put("data", new JSONObject(jsonData));
            // URL_SAFE swaps + and / for - and _. No NO_WRAP flag is given, so long output
            // contains line breaks, which URLEncoder later encodes in the form body.
            String base64Data = new String(Base64.encode(encoded.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE), StandardCharsets.UTF_8);
            // Copied into an effectively final local so the response listener can quote the
            // recipient in its toast.
            String emailAddress = userInfo;
            Request<String> request = new StringRequest(Request.Method.POST, API_SHARE, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    setBufferingVisible(false, "");
                    // The reply is plain text. "ok" and "not_found" are matched ignoring case, and
                    // any other text is shown inside the processing-error toast.
                    if (response.equalsIgnoreCase("ok")) {
                        showToastText(getString(R.string.toast_share_upload_success), false, true);
                    } else if (response.equalsIgnoreCase("not_found")) {
                        showToastText(getString(R.string.toast_share_unf, emailAddress), true, true);
                    } else {
                        showToastText(getString(R.string.toast_share_process_error, response), true, true);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    AppUtils.logMessage(true, "Share upload error: " + error.toString());
                    AppUtils.logMessage(true, "response: " + AppUtils.getVolleyErrorMessage(error));
                    setBufferingVisible(false, "");
                    showToastText(getString(R.string.toast_share_upload_error), true, true);
                }
            }) {
                @Override
                public byte[] getBody() {
                    // Joins the parameters as key=value pairs separated by &, each part
                    // URL-encoded in UTF-8, to match the form content type. The pair order follows
                    // HashMap iteration and is not fixed.
                    StringBuilder encodedParams = new StringBuilder();
                    try {
                        boolean firstParam = true;
                        for (Iterator it = getParams().entrySet().iterator(); it.hasNext(); ) {
                            Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
                            if (firstParam) {
                                firstParam = false;
                            } else {
                                encodedParams.append("&");
                            }
                            encodedParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                            encodedParams.append("=");
                            encodedParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        }
                    } catch (Exception e) {
                        AppUtils.logMessage(true, "Error preparing backend auth request body: " + e);
                    }
                    // getBytes() uses the platform default charset. After URL encoding the text is
                    // ASCII, so the bytes are the same in any ASCII-compatible charset.
                    return encodedParams.toString().getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/x-www-form-urlencoded";
                }

                @Override
                public Map<String, String> getParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("token", AppState.playlistName);
                    params.put("share", base64Data);
                    return params;
                }

                @Override
                public String getParamsEncoding() {
                    return "UTF-8";
                }
            };
            // 20 s timeout and 3 retries. A backoff multiplier of 0 keeps every retry at the same
            // 20 s timeout.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 0.0F));
            requestQueue.add(request);
        } catch (Exception e) {
            setBufferingVisible(false, "");
            showToastText(getString(R.string.toast_share_upload_error), true, true);
            AppUtils.logMessage(true, "Error uploading share:" + e);
        }
    }

    /**
     * Picks the EPG URL for the current playlist, carries channel renames over to the new key,
     * cancels the previous EpgManager and starts EpgLoadTask for a new one on a one-shot pool.
     * When no URL is found at all, the current manager stays as it is.
     */
    public void loadEpgForPlaylist() {
        String epgUrl;
        try {
            // An index that is not found makes getJSONObject throw, which falls back to
            // currentEpgUrl.
            int idx = findPlaylistIndex(AppState.playlistUrl);
            JSONObject item = AppState.channels.getJSONObject(idx);
            if (item.has("epg")) {
                epgUrl = item.getString("epg");
            } else {
                epgUrl = AppState.currentEpgUrl;
            }
        } catch (Exception e) {
            epgUrl = AppState.currentEpgUrl;
            AppUtils.logMessage(true, "Error getting playlist EPG URL: " + e.getMessage());
        }
        // Precedence: the playlist's own "epg" entry, then currentEpgUrl, then AppState.epgUrl. If
        // all three are empty, no EPG is loaded.
        if (epgUrl.isEmpty()) {
            epgUrl = AppState.epgUrl;
        }
        if (!epgUrl.isEmpty()) {
            // The key is a hash of the URL. channelRenames is indexed by it, one map per EPG
            // source.
            String epgKey = EpgLoader.hashKey(epgUrl);

            try {
                // Carry the channel renames stored under the old EPG key over to the new one
                if (AppState.channelRenames != null) {
                    if (!AppState.currentEpgKey.isEmpty()) {
                        if (AppState.channelRenames.has(AppState.currentEpgKey)) {
                            // Renames are copied only when the new key has none, so existing
                            // renames for the new source are never overwritten. The old entry
                            // stays in place as well.
                            if (!AppState.channelRenames.has(epgKey)) {
                                JSONObject epgChanInfo = AppState.channelRenames.getJSONObject(AppState.currentEpgKey);
                                AppState.channelRenames.put(epgKey, epgChanInfo);
                                saveSettings();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppUtils.logMessage(true, "Error transferring channel renames to new EPG URL: " + e);
            }

            AppState.currentEpgKey = epgKey;
            AppUtils.logMessage(false, "Loading EPG...");
            if (currentEpg != null) {
                // The old manager is flagged cancelled and its queued requests dropped. Its cache
                // reset then runs on a separate thread.
                currentEpg.cancelled = true;
                try {
                    currentEpg.requestQueue.cancelAll(AcceptAllFilter.INSTANCE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                currentEpg.isLoaded = false;
                Thread t = new Thread(new EpgCacheReset(currentEpg));
                t.start();
            }
            // currentEpg is replaced before the load task is scheduled.
            currentEpg = new EpgManager(this, epgUrl);
            EpgLoadTask task = new EpgLoadTask(this);
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
            executor.setRemoveOnCancelPolicy(true);
            executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            executor.setKeepAliveTime(0, TimeUnit.MILLISECONDS);
            executor.schedule(task, 0, TimeUnit.MILLISECONDS);
            executor.shutdown();
        }
    }

    /**
     * Sources starting with "http" (any case) are fetched with Volley and handed to
     * PlaylistResponseCallback, with RadioLoadErrorListener on failure. Anything else goes to
     * PlaylistLoadTask on backgroundGate.
     */
    public void loadSource(String name, String source) {
        setBufferingVisible(true, getString(R.string.message_pb_loading, name));
        if (source.toLowerCase().startsWith("http")) {
            Request<String> request = new StringRequest(Request.Method.GET, source, new PlaylistResponseCallback(this, source), new RadioLoadErrorListener(this));
            requestQueue.add(request);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 0.0F));
        } else {
            Runnable task = new PlaylistLoadTask(this, source);
            backgroundGate.scheduleTask(task);
        }
    }

    /**
     * Stores a link in the single acelink channel and plays it. The channel is appended on first
     * use and only has its URLs updated later. An empty link returns at once.
     */
    public void addAcestreamLink(String originalLink, String link, boolean isPrependedCommand) {
        if (link.isEmpty()) {
            return;
        }
        String newLink = link;
        if (isPrependedCommand) {
            newLink = newLink.toLowerCase().replace(ID_INFOHASH_PREFIX, "");
            if (!newLink.toLowerCase().startsWith(ID_ACESTREAM_PREFIX)) {
                newLink = ID_ACESTREAM_PREFIX + newLink;
            }
        }
        if (!isPrependedCommand) {
            newLink = newLink.toLowerCase().replace(ID_ACESTREAM_PREFIX, "");
            if (!newLink.toLowerCase().startsWith(ID_INFOHASH_PREFIX)) {
                newLink = ID_INFOHASH_PREFIX + newLink;
            }
        }
        String cover = "Ace_Link";
        String group = "";
        String lang = "";
        // The new entry borrows row and pos from the channel at scrollPos, so ChannelList.channels
        // must be non-empty and scrollPos inside it when this runs.
        int row = ChannelList.channels.get(AppState.scrollPos).row;
        int pos = ChannelList.channels.get(AppState.scrollPos).pos;
        int result = ChannelList.findAceLinkIndex();
        if (result < 0) {
            String name = "Acestream";
            String type = "acelink";
            int idx = ChannelList.channels.size();
            ChannelList.channels.add(ChannelList.createChannel(this, type, name, name, idx, "Ace Link", "Ace Link", cover, cover, newLink, originalLink, group, lang, row, pos));
            // The index is looked up again after adding instead of using idx.
            result = ChannelList.findAceLinkIndex();
        } else {
            ChannelList.channels.get(result).videoUrl = newLink;
            ChannelList.channels.get(result).originalVideoUrl = originalLink;
        }
        showBrowsingLayout(false, null);
        // playChannel may refuse during a pending load, and it passes the index through
        // adjustRadioIndex before starting.
        playChannel(result);
    }

    public final void startChannel(int pos) {
        if (ChannelList.channels == null) {
            return;
        }
        if (ChannelList.channels.isEmpty()) {
            return;
        }
        // Out-of-range positions wrap around. With 10 channels, 10 becomes 0 and -1 becomes 9.
        if (pos > ChannelList.channels.size() - 1) {
            pos = 0;
        }
        if (pos < 0) {
            pos = ChannelList.channels.size() - 1;
        }
        Channel channel = ChannelList.channels.get(pos);

        // Locked channels ask for the unlock password; after five failed attempts only a reset unlocks them.
        Runnable checkPin = new ChannelSelectRunnable(this);
        if (channel.isLocked() && !AppState.unlocked) {
            if (AppState.unlockAttempts < MAX_UNLOCK_ATTEMPTS) {
                // MainConditionalRunnable gets the position and checkPin. checkPin also serves as
                // the cancel action, so cancelling the prompt runs the same follow-up.
                showInputDialog(this, getString(R.string.dialog_title_enter_unlock_password), "", new MainConditionalRunnable(this, pos, checkPin), checkPin);
            } else {
                showToast(R.string.toast_reset_to_unlock, true, true);
                // With no prompts left, the reset toast is shown and checkPin runs directly. The
                // channel itself is not started.
                checkPin.run();
            }
            return;
        }

        // The flags are reset and the position and last channel saved before the type-specific
        // branch, so even a start that fails leaves last_channel pointing at this channel.
        AppState.playbackStarted = false;
        isPlayerActive = false;
        AppState.scrollPos = pos;
        saveLastChannel(channel);

        if (channel.type.equalsIgnoreCase(CONTENT_TYPE_WEBPAGE)) {
            setBufferingVisible(true, getString(R.string.message_pb_loading, channel.name));
            updateDebugInfo();
            if (webpageLoader == null) {
                webpageLoader = new WebStreamSniffer(this);
            } else {
                // Cleared so startPlayback accepts the next URL the sniffer resolves for this
                // start.
                webpageLoader.started = false;
            }

            // A direct m3u8 URL plays as given unless the channel carries the selected flag from
            // an earlier failed start. Then it goes through rootJson or the sniffer instead.
            if (channel.videoUrl.toLowerCase().contains("m3u8") && !channel.selected) {
                startPlayback(channel.videoUrl);
            } else {
                // rootJson maps page URLs to stream URLs resolved earlier.
                // MainPlaybackListener.onPlayerError removes an entry when that stream fails, so
                // the page is resolved again next time.
                if (AppState.rootJson.has(channel.videoUrl)) {
                    try {
                        String videoUrl = AppState.rootJson.getString(channel.videoUrl);
                        startPlayback(videoUrl);
                        return;
                    } catch (Exception e) {
                        // Fall back to resolving the page itself
                    }
                }
                // Also reached when reading the cached rootJson entry fails.
                webpageLoader.load(channel.videoUrl);
            }
            return;
        }

        final String rawUrl = channel.videoUrl;
        AppUtils.logMessage(false, "Raw url: " + rawUrl);

        final String url = AppUtils.toStreamUrl(rawUrl, AppState.useHls);
        // Only URLs pointing at the engine host are refused, and only while the status is neither
        // "ok" nor "searching". A failed check therefore blocks engine channels, while a check in
        // progress does not.
        if (url.toLowerCase().contains(AppState.engineHost.toLowerCase()) && !AppState.aceStatus.equalsIgnoreCase("ok") && !AppState.aceStatus.equalsIgnoreCase("searching")) {

            // The AceStream engine is not reachable: stop playback and tell the user
            setBufferingVisible(false, "");
            if (player != null) {
                player.release();
            }

            String msg = getString(
                    R.string.alert_ace_engine_not_reachable,
                    AppState.engineHost + ":" + AppState.enginePort);

            // After the alert, ShowBrowsingLayoutTask brings the user back to the channel list.
            Runnable refresher = new ShowBrowsingLayoutTask(this);
            AppUtils.showAlertDialog(this, "AceStream Engine Error", msg, true, refresher);
            return;
        }

        AppUtils.logMessage(false, "\nPlay Channel: loading " + ChannelList.channels.get(AppState.scrollPos).name + "...");
        setBufferingVisible(true, getString(R.string.message_pb_loading, ChannelList.channels.get(AppState.scrollPos).name));
        updateDebugInfo();
        // createPlayer receives the current player and returns the one to use, and the result
        // replaces the field before the retry loop starts.
        player = AppUtils.createPlayer(this, player, url, playerView, playbackListener, PREF_VALUE_TRUE, false, false);

        AppUtils.logMessage(false, "Resetting flags...");
        AppState.playbackStarted = false;
        // With retry false, the loop stops as soon as AppState.playbackStarted is set by
        // MainPlaybackListener.
        startPlaybackWithRetry(player, playbackRetryScheduler, false);
    }

    /**
     * Plays a radio URL on a new radioPlayer while the main player keeps running with its volume
     * at 0. Any failure while building or preparing shows a toast and is logged.
     */
    public final void playInternetRadio(String title, String url) {
        try {
            stopPlayer();

            // The previous radio player was released by stopPlayer just before, and this instance
            // replaces the reference.
            radioPlayer = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this), new DefaultExtractorsFactory()).build();
            // One RadioPlayerListener is shared by every radio player created here.
            if (radioListener == null) {
                radioListener = new RadioPlayerListener();
            }
            radioPlayer.addListener(radioListener);
            radioPlayer.addMetadataOutput(new RadioTrackListener(this));
            radioPlayer.setMediaItem(new MediaItem.Builder().setUri(url).build(), true);
            // Queues PlayChannelRunnable, which also cancels pending PiP work and clears
            // pipStarted.
            scheduleUiTask(false, false);
            if (player != null) {
                // Volume 0 is the radio signal elsewhere too: the watchdog checks the radio only
                // while the main volume is 0, and showChannelInfo shows the radio hint then.
                player.setVolume(0.0F);
            }
            radioPlayer.setPlayWhenReady(true);
            radioPlayer.prepare();
            // RadioChannelLabelTask runs once the browsing layout has faded out.
            showBrowsingLayout(false, new RadioChannelLabelTask(this, title));
        } catch (Exception e) {
            showToastText("Cannot play this internet radio track", true, true);
            AppUtils.logMessage(true, "Cannot play this internet radio track:" + e);
        }
    }

    // Play a webpage link
    public void addWebpageLink(String pageUrl, String originalLink) {
        // Same single-entry pattern as addAcestreamLink, for the webpage channel. Here
        // originalLink becomes videoUrl and pageUrl becomes originalVideoUrl, and scrollPos must
        // point into a non-empty list.
        int row = ChannelList.channels.get(AppState.scrollPos).row;
        int pos = ChannelList.channels.get(AppState.scrollPos).pos;
        String cover = "Webpage_Video";
        String group = "";
        String lang = "";

        int result = ChannelList.findWebpageVideoIndex();
        if (result < 0) {
            String name = "Webpage";
            String type = CONTENT_TYPE_WEBPAGE;
            int idx = ChannelList.channels.size();
            ChannelList.channels.add(ChannelList.createChannel(this, type, name, name, idx, "Webpage Video", "Webpage Video", cover, cover, originalLink, pageUrl, group, lang, row, pos));
            result = ChannelList.findWebpageVideoIndex();
        } else {
            ChannelList.channels.get(result).videoUrl = originalLink;
            ChannelList.channels.get(result).originalVideoUrl = pageUrl;
        }
        showBrowsingLayout(false, null);
        playChannel(result);
    }

    /**
     * Request codes matched in onActivityResult. Each one selects the follow-up action for the
     * activity that returned.
     */
    private static final int REQUEST_SIGN_IN = 10001;
    private static final int REQUEST_PREF 	= 10002;
    private static final int REQUEST_TITLES = 10003;
    private final static int REQUEST_PREF2  = 10004;
    private static final int REQUEST_CODE_SIGN_IN = 10005;
    private static final int REQUEST_PICK = 10007;
    private static final int REQUEST_INSTALL_APK = 10009;
    public TextView infoTextView;
    public boolean screenOffServiceBound;
    public TextView statusTextView;
    public EpgGuideFragment playerState;
    public MainPlaybackListener playerEventListener;
    public RadioPlayerListener radioEventListener;
    public EpgManager knownList;
    public RequestQueue mQueue;
    public TextView mTitleView;
    public PlayerView mVideoView = null;
    public boolean isBusy = false;
    public final DelayedTaskScheduler listState = new DelayedTaskScheduler();
    public int currRetry = 0;
    public long lastNtf = -1L;
    public final DelayedTaskScheduler groupState = new DelayedTaskScheduler();
    public final Timeline.Period timelinePeriod = new Timeline.Period();
    public final DelayedTaskScheduler epgState = new DelayedTaskScheduler();

    /**
     * Posts the encrypted profile to the backend and sets AppState.authorized from the decrypted
     * reply. An unreadable reply or a network error falls back to the cached expiryDate. Every
     * path, including the early one, ends with showStatusToast and refreshPlayback(true), so the
     * channel list always reloads after an auth attempt.
     */
    public void requestBackendAuth(){
        //without a sign-in token and account id only the local state is refreshed
        if (AppState.playlistName==null || AppState.channelName==null
                ||AppState.playlistName.isEmpty() || AppState.channelName.isEmpty()){
            showStatusToast();
            refreshPlayback(true);
            return;
        }
        AppUtils.logMessage(false, "Requesting backend auth...");
        // progressSuppressed keeps the preparing indicator hidden. The request is sent either way.
        if (!AppState.progressSuppressed) {
            setProgressVisible(true, R.string.message_pb_preparing);
        }
        Request<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST,
                "https://backend.example/api/auth",
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject reply) {
                        AppUtils.logMessage(false, "Received backend response, checking...");
                        try {
                            // The reply holds one field, authresp, decrypted with the account id
                            // as key. A missing field, bad ciphertext or missing inner key throws
                            // into the cached-expiry fallback below.
                            reply = new JSONObject(EpgLoader.decrypt(reply.getString("authresp"), AppState.channelName));
                            String mid = reply.getString("id");
                            String mcn = reply.getString("token");
                            String authFlag = reply.getString("status");
                            String days = reply.getString("days_left");
                            String msg = "";
                            if (reply.has("message"))
                                msg = reply.getString("message");
                            AppState.authMessage = msg;
                            // Authorized only when the reply echoes this account id and token and
                            // its status reads "authorized", ignoring case. A reply for another
                            // account leaves the user unauthorized.
                            AppState.authorized = AppState.channelName.equals(mid) && AppState.playlistName.equals(mcn)
                            && authFlag.equalsIgnoreCase("authorized");
                            // days_left must be an integer string. If parseInt fails, control also
                            // drops into the cached path.
                            AppState.pendingCount = Integer.parseInt(days);
                            AppState.authStatus = authFlag;
                            Date currentDate = new Date();

                            //cache the expiry date for offline checks
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(currentDate);
                            // For example, days_left 30 gives the date 30 days from today, which
                            // is formatted yyyy-MM-dd and then encrypted with the returned id.
                            calendar.add(Calendar.DATE, AppState.pendingCount);
                            Date newDate = calendar.getTime();
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            // Only the field is set here. saveSettings later writes it as
                            // expiry_date, so the offline fallback works across restarts only
                            // after a save.
                            expiryDate = EpgLoader.encrypt(dateFormat.format(newDate), mid);

                            //process additional data in response
                            if (reply.has("share")) {
                                JSONObject shData = reply.getJSONObject("share");
                                String shType = shData.getString("type");
                                JSONObject shPayload = shData.getJSONObject("data");
                                if (shType.equalsIgnoreCase("restore"))
                                    restoreBackup(shPayload, AppState.authMessage);
                                else {
                                    String shFrom = shData.getString("from");
                                    String shTitle = "";
                                    // Types other than playlist and settings leave the title
                                    // empty, but the confirmation dialog still appears.
                                    if (shType.equalsIgnoreCase("playlist"))
                                        shTitle = getString(R.string.dialog_message_accept_playlist, shFrom);
                                    if (shType.equalsIgnoreCase("settings"))
                                        shTitle = getString(R.string.dialog_message_accept_settings, shFrom);

                                    AppState.menuEnabled = false;
                                    //ask user for confirmation to accept
                                    AlertDialog.Builder sharedImportDialog = new AlertDialog.Builder(MainActivity.this)
                                            .setTitle(shTitle)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(R.string.btn_yes, new BackupImportListener(MainActivity.this, shType, shPayload))
                                            .setNegativeButton(R.string.btn_no, new ResetClickListener(MainActivity.this))
                                            .setOnCancelListener(new ResetCancelListener(MainActivity.this));
                                    if (!AppState.authMessage.isEmpty())
                                        sharedImportDialog.setMessage(AppState.authMessage);
                                    AlertDialog alertDialog = sharedImportDialog.show();
                                    Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                    if (btn!=null)
                                        btn.requestFocus();
                                }
                            } else if (!AppState.authMessage.isEmpty())
                                showToastText(AppState.authMessage, true, true);
                        } catch (Exception ex) {
                            AppUtils.logMessage(true, "Auth json error: " + ex.toString());
                            AppUtils.logMessage(true, "response: " + reply.names());
                            Date currentDate = new Date();
                            try {
                                AppUtils.logMessage(false, "Trying cached auth...");
                                String decrypted = EpgLoader.decrypt(expiryDate, AppState.channelName);
                                Date expiration = new SimpleDateFormat("yyyy-MM-dd").parse(decrypted);
                                // Authorized while today is before the cached expiry. An empty
                                // decrypted value fails this check.
                                AppState.authorized = !decrypted.isEmpty() && currentDate.before(expiration);
                                if (AppState.authorized) {
                                    long diff = expiration.getTime() - currentDate.getTime();
                                    AppState.pendingCount = (int)TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                                    AppState.authStatus = "authorized";
                                }
                            } catch (Exception expiredError) {
                                // Any decrypt or date-parse failure, including an empty cached
                                // value, means not authorized.
                                AppState.authorized = false;
                            }
                        }
                        AppUtils.logMessage(false, "Backend auth status: " + AppState.authStatus);
                        // restoreRequested is cleared after any reply from the backend, but not on
                        // a network error, so a failed request sends restore=1 again next time.
                        AppState.restoreRequested = false;
                        showStatusToast();
                        refreshPlayback(true);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppUtils.logMessage(true, "Auth error: " + error.toString());
                        Date currentDate = new Date();
                        try {
                            String decrypted = EpgLoader.decrypt(expiryDate, AppState.channelName);
                            Date expiration = new SimpleDateFormat("yyyy-MM-dd").parse(decrypted);
                            AppState.authorized = !decrypted.isEmpty() && currentDate.before(expiration);
                            if (AppState.authorized) {
                                long diff = expiration.getTime() - currentDate.getTime();
                                // Adds one to the truncated day count. With 36 hours left this
                                // gives 2, while the reply-error path above gives 1.
                                AppState.pendingCount = 1 + (int)TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                                AppState.authStatus = "authorized";
                            }
                        } catch (Exception expiredError) {
                            AppState.authorized = false;
                        }
                        showStatusToast();
                        refreshPlayback(true);
                    }
                }) {
            // Form fields: token, and data, an encrypted JSON of locale, names and the restore
            // flag. If building or encrypting it fails, data is sent as an empty string.
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                String data = "";
                params.put("token", AppState.playlistName);
                try {
                    JSONObject js = new JSONObject();
                    js.put("locale", Locale.getDefault().toString());
                    js.put("dname", AppState.displayName);
                    js.put("fname", AppState.channelId);
                    js.put("lname", AppState.channelEpg);
                    js.put("restore",AppState.restoreRequested?"1":"0");
                    data = EpgLoader.encrypt(js.toString(),AppState.channelName);
                }catch (Exception ex) {
                    AppUtils.logMessage(true, "Error preparing backend auth params: " + ex.toString());
                }
                params.put("data", data);
                return params;
            }

            @Override
            public byte[] getBody() {
                // Same form encoding as uploadShare: UTF-8 URL-encoded pairs joined by &, in
                // HashMap order.
                StringBuilder encodedParams = new StringBuilder();
                try {
                    Map<String, String> params = getParams();
                    boolean firstParam = true;
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (firstParam) {
                            firstParam = false;
                        }else{
                            encodedParams.append("&");
                        }
                        encodedParams.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                        encodedParams.append("=");
                        encodedParams.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                } catch (Exception ex) {
                    AppUtils.logMessage(true, "Error preparing backend auth request body: " + ex.toString());
                }
                return encodedParams.toString().getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded";
            }

            @Override
            public String getParamsEncoding() {
                return "UTF-8";
            }
        };
        // 15 s timeout and 3 retries at a constant timeout.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 3, 0.0F));
        requestQueue.add(jsonRequest);
    }

    /**
     * Applies a backup key by key, and keys that are absent keep their current values. A value of
     * the wrong type throws and stops the rest, leaving the keys already applied in place, and
     * shows the backup error toast.
     */
    public final void restoreBackup(JSONObject restored, String message){
        if (!message.isEmpty())
            showToastText(message, true, true);
        setBufferingVisible(true, getString(R.string.message_pb_backup_loading));
        try {
            if (restored.has("favorites")) {
                //cache favorite IDs
                String favs = restored.getString("favorites");
                // favorites holds a Set's toString. The brackets are stripped and the rest split
                // on ", ", so "[a, b]" becomes a and b.
                favs=favs.substring(1,favs.length()-1);
                AppState.favoriteKeys = new HashSet<>(Arrays.asList(favs.split(", ")));
            }
            if (restored.has("parent_lock")) {
                String known = restored.getString("parent_lock");
                known=known.substring(1,known.length()-1);
                AppState.lockedTags = new HashSet<>(Arrays.asList(known.split(", ")));
            }
            if (restored.has("pl_data")) {
                AppState.channels = restored.getJSONArray("pl_data");
                // Rows with empty URLs are stripped first, then one add row is appended, so the
                // list ends with exactly one service row.
                cleanPlaylistData();
                // Add playlist add menu item
                AppState.channels.put(new JSONObject("{\"name\":\"" + getString(R.string.playlist_add) + "\",\"url\":\"\"}"));
            }
            if (restored.has("frame_rates"))
                AppState.frameRates = restored.getJSONObject("frame_rates");
            if (restored.has("url_override"))
                AppState.prefs = restored.getJSONObject("url_override");
            if (restored.has("found_channels"))
                AppState.foundChannels = restored.getJSONArray("found_channels");
            if (restored.has("ace_links"))
                AppState.favorites = restored.getJSONArray("ace_links");
            if (restored.has("web_pages"))
                AppState.webPages = restored.getJSONArray("web_pages");
            if (restored.has("internet_radios"))
                AppState.backups = restored.getJSONArray("internet_radios");
            if (restored.has("ace_result"))
                AppState.aceResults = restored.getJSONArray("ace_result");
            if (restored.has("pl_default"))
                //store the default playlist URL
                AppState.playlistUrl = restored.getString("pl_default");
            if (restored.has("acestream_host"))
                //#acestream source host
                AppState.engineHost = restored.getString("acestream_host");
            if (restored.has("acestream_port"))
                //#acestream source port
                AppState.enginePort = restored.getString("acestream_port");
            if (restored.has("ace_client_search"))
                AppState.aceClientSearch = restored.getBoolean("ace_client_search");
            if (restored.has("min_buffer"))
                //min buffer duration
                AppState.bufferSizeMax = restored.getInt("min_buffer");
            if (restored.has("max_buffer"))
                //max buffer duration
                AppState.bufferSize = restored.getInt("max_buffer");
            if (restored.has("play_start_timeout"))
                //timeout duration for start reading the stream
                AppState.readTimeoutMs = restored.getInt("play_start_timeout");
            if (restored.has("stall_timeout"))
                //timeout duration for stream when it was started successfully
                AppState.connectTimeoutMs = restored.getInt("stall_timeout");
            if (restored.has("must_reborn"))
                AppState.menuEnabledDefault = restored.getBoolean("must_reborn");
            // Runs even when must_reborn is absent, so the current menu flag always follows the
            // possibly restored default.
            AppState.menuEnabled = AppState.menuEnabledDefault;
            if (restored.has("invert_buttons"))
                AppState.invertButtons = restored.getBoolean("invert_buttons");
            if (restored.has("use_surface"))
                AppState.useSurface = restored.getBoolean("use_surface");
            if (restored.has("use_partial_match"))
                AppState.usePartialMatch = restored.getBoolean("use_partial_match");
            if (restored.has("default_epg_url"))
                //epg URL
                AppState.epgUrl = restored.getString("default_epg_url");
            if (restored.has("sync_mode"))
                AppState.streamMode = restored.getString("sync_mode");
            if (restored.has("category_rename"))
                AppState.categoryRenames = restored.getJSONObject("category_rename");
            if (restored.has("channel_rename"))
                AppState.channelRenames = restored.getJSONObject("channel_rename");
            if (restored.has("category_change"))
                AppState.categoryChanges = restored.getJSONObject("category_change");
            if (restored.has("last_channel"))
                AppState.settingsJson = restored.getJSONObject("last_channel");
            if (restored.has("use_hls"))
                AppState.useHls = restored.getBoolean("use_hls");
            if (restored.has("transcode_audio"))
                AppState.transcodeAudio = restored.getBoolean("transcode_audio");
            if (restored.has("use_ffmpeg"))
                //use FFMPEG extension
                AppState.useFfmpeg = restored.getBoolean("use_ffmpeg");
            if (restored.has("force_density"))
                AppState.forceDensity = restored.getBoolean("force_density");
            if (restored.has("force_max_bitrate"))
                AppState.forceMaxBitrate = restored.getBoolean("force_max_bitrate");
            if (restored.has("next_channel_on_error"))
                AppState.nextChannelOnError = restored.getBoolean("next_channel_on_error");
            if (restored.has("show_webview"))
                AppState.showWebview = restored.getBoolean("show_webview");
            if (restored.has("use_frame_rate"))
                AppState.fixedFrameRate = (float) restored.getDouble("use_frame_rate");
            if (restored.has("use_optimized_ace_load"))
                AppState.useOptimizedAceLoad = restored.getBoolean("use_optimized_ace_load");
            if (restored.has("sort_before_rename"))
                AppState.sortBeforeRename = restored.getBoolean("sort_before_rename");
            if (restored.has("transport_mode"))
                AppState.transportMode = restored.getString("transport_mode");
            if (restored.has("read_timeout"))
                AppState.startDelayMs = restored.getInt("read_timeout");
            if (restored.has("parent_pwd"))
                AppState.unlockPassword = restored.getString("parent_pwd");
            if (restored.has("unlock_attempts"))
                AppState.unlockAttempts = restored.getInt("unlock_attempts");
            if (restored.has("transport_cache"))
                AppState.bufferKb = restored.getInt("transport_cache");
            if (restored.has("use_okhttp_cache"))
                AppState.useOkhttpCache = restored.getBoolean("use_okhttp_cache");
            saveSettings();
            // The engine is checked again because host and port may have just changed.
            checkEngine();
            // If the default playlist is in the restored list it opens with favorites loading.
            // Otherwise the player is released, the list reloads by force and browsing is hidden.
            if (findPlaylistIndex(AppState.playlistUrl)>=0) {
                openPlaylist(AppState.playlistUrl, true);
            }
            else {
                setProgressVisible(true, R.string.message_pb_loading_playlist);
                releasePlayer();
                refreshPlayback(true);
                showBrowsingLayout(false, null);
            }
        }
        catch (Exception e) {
            setBufferingVisible(false, "");
            showToastText(getString(R.string.toast_backup_load_error), true, true);
            AppUtils.logMessage(true, "Error restoring backup:" + e.toString());
        }
    }

    /**
     * Stops the player and prepares the same media item again. With clear true the stop resets
     * state and the item is set again with its position reset. Only the main player shows the
     * loading text for the channel at scrollPos.
     */
    public final void restartPlayer(SimpleExoPlayer player, boolean clear) {
        if (player != null) {
            if (player.equals(this.player) && ChannelList.channels!=null && AppState.scrollPos<ChannelList.channels.size()) {
                setBufferingVisible(true, getString(R.string.message_pb_loading, ChannelList.channels.get(AppState.scrollPos).name));
            }
            MediaItem item = player.getCurrentMediaItem();
            player.stop(clear);
            // With no current item the player is prepared empty, and no media is loaded.
            if (item!=null)
                player.setMediaItem(item, clear);
            player.prepare();
        }
    }

    /**
     * Radio-only restart. It always resets the position and resumes playback, and a radio player
     * with no item is left alone.
     */
    public final void resetAltPlayer(){
        if (radioPlayer==null)
            return;
        MediaItem item = radioPlayer.getCurrentMediaItem();
        if (item!=null) {
            radioPlayer.stop(true);
            radioPlayer.setMediaItem(item, true);
            radioPlayer.prepare();
            radioPlayer.setPlayWhenReady(true);
        }
    }

    /**
     * Silent sign-in that runs successCallback through SignInSuccessListener on the main thread,
     * with MainSignInFailureListener on failure. Without Play Services or with a dead activity
     * only the warning toast is shown.
     */
    public void fetchGoogleToken(Runnable successCallback){
        if (AppState.playServicesAvailable && AppUtils.isActivityAlive(this)) {
            try {
                // epgLoader is built in onStart. If it is still null the call throws, and the
                // exception is logged.
                Task<GoogleSignInAccount> task = epgLoader.silentSignIn();
                SignInSuccessListener successListener = new SignInSuccessListener(this, successCallback);
                Executor executor = TaskExecutors.MAIN_THREAD;
                task.addOnSuccessListener(executor, successListener);
                MainSignInFailureListener failureListener = new MainSignInFailureListener(this);
                task.addOnFailureListener(executor, failureListener);
            }
            catch (Exception ce) {
                AppUtils.logMessage(true, "Error running with token: " + ce.toString());
            }
        }
        else
            showToastText("Google Play Services not available, please fix it!",true, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        AppUtils.logMessage(false, "ActivityResult: "+requestCode);
        // The menu returns to its default here, because the code that launched the other activity
        // cleared menuEnabled.
        AppState.menuEnabled = AppState.menuEnabledDefault;
        if (requestCode == REQUEST_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result);
            try {
                // getResult throws ApiException on failure. The catch clears the identity fields
                // and does not call requestBackendAuth, so no reload follows.
                onSignInResult(task.getResult(ApiException.class));
            }
            catch (Exception e) {
                AppState.playlistName = "";
                AppState.channelName = "";
                AppState.displayName = "";
                AppState.channelId = "";
                AppState.channelEpg = "";
                AppUtils.logMessage(true, "Sign in failed: " + e.toString());
            }
        }
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            fetchGoogleToken(this::requestBackendAuth);
        }
        // REQUEST_PREF reloads without forcing, whatever the result code.
        if (requestCode == REQUEST_PREF) {
            saveSettings();
            refreshPlayback(false);
        }
        if (requestCode == REQUEST_PREF2) {
            if (resultCode == Activity.RESULT_OK) {
                saveSettings();
                refreshPlayback(true);
            }
        }
        if (requestCode == REQUEST_PICK) {
            if (resultCode == Activity.RESULT_OK) {
                saveSettings();
                refreshPlayback(false);
            }
        }
        if (requestCode == REQUEST_TITLES) {
            if (resultCode == Activity.RESULT_OK) {
                // An index extra plays that channel directly. Without it the list reloads
                // unforced.
                if (result!=null && result.hasExtra("index")) {
                    int index = result.getIntExtra("index", -1);
                    if (ChannelList.channels!=null && index >= 0 && index < ChannelList.channels.size())
                        ChannelList.channels.get(index).startChannelPlayback(ChannelList.channels.get(index), this);
                }
                else
                    refreshPlayback(false);
            }
        }
        if (requestCode == REQUEST_INSTALL_APK){
            if (resultCode!=Activity.RESULT_OK) {
                AppUtils.logMessage(true, "Application upgrade failed, code: " + resultCode);
                showToastText("Application update failed, please try manual update", true, true);
            }
            else {
                showToastText("Application successfully updated and will be restarted now", true, true);
                restartApp();
            }
        }

    }
    public TextView clockText;
    public TextView epgClockText;
    public TextView programmeTitleText;
    public LinearLayout channelInfoLayout;
    public ProgressBar programmeProgressBar;
    public TextView statsText;
    public TextView debugText;
    public LinearLayout debugInfoLayout;
    public FrameLayout splashScreen;
    public MainFragment browsingFragment;
    public EpgManager epgManager;
    public ProgressBar progressBar;
    public TextView statusText;
    public TextView channelNameText;
    public TextView epgChannelNameText;
    public int screenHeight = 0;
    public View activeView = null;
    public boolean playlistRequired = false;
    public SharedPreferences preferences = null;
    public SystemDialogWatcher systemDialogWatcher = null;
    public final DelayedTaskScheduler taskScheduler = new DelayedTaskScheduler();
    public final Timeline.Period period = new Timeline.Period();

    /**
     * Back closes one layer at a time: the browsing layout (headers first), the web view, the
     * guide, then the debug overlay. With none of them open it does nothing, so the activity is
     * never finished from here.
     */
    @Override
    public void onBackPressed() {
        if (isBrowsingVisible()) {
            // While a playlist is required, back cannot leave browsing. With more than one
            // playlist row and a non-empty recent list it is ignored, and otherwise the playlist
            // dialog is shown.
            if (this.playlistRequired) {
                if (AppState.channels.length() > 1) {
                    List<Channel> list = ChannelList.recentChannels;
                    if (list != null) {
                        if (list.size() > 0) {
                            return;
                        }
                    }
                }
                showPlaylistDialog(getString(R.string.toast_add_playlist_to_continue), true);
                return;
            }
            MainFragment fragment = this.browsingFragment;
            if (!fragment.isShowingHeaders()) {
                fragment.startHeadersTransition(true);
                return;
            }
            showBrowsingLayout(false, null);
        } else if (findViewById(R.id.webView).isShown()) {
            findViewById(R.id.webView).setVisibility(View.GONE);
            if (this.webpageLoader != null) {
                // Lets the sniffer resume its delayed check now that the web view is hidden.
                this.webpageLoader.scheduleDelayedCheck();
            }
            this.playerView.requestFocus();
            // return to the channel that was playing before the web view was opened
            int savedChannel = AppState.selectedIndex;
            // A negative savedChannel means there is nothing to restore. lastIndex is set too, so
            // it matches the channel being switched to.
            if (savedChannel >= 0 && savedChannel != AppState.scrollPos) {
                playChannel(AppState.lastIndex = savedChannel);
            }
            return;
        } else if (findViewById(R.id.epgBrowser).isShown()) {
            toggleEpg(false);
            // toggleEpg(false) may keep the guide open while a preview is pending. Back then only
            // re-scrolls, and focus stays in the guide.
            if (findViewById(R.id.epgBrowser).isShown()) {
                return;
            }
        } else if (!this.debugInfoLayout.isShown()) {
            return;
        } else {
            this.debugInfoLayout.setVisibility(View.GONE);
        }
        this.playerView.requestFocus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Context applicationContext = getApplicationContext();
        // Runs only once per process, even when the activity is recreated. It must run before any
        // time-zone lookup.
        AndroidThreeTen.init(applicationContext);
        // one-time settings migration when the upgrade marker changes
        try {
            // Same file that loadPreferences and saveSettings use, named after the package.
            this.preferences = getSharedPreferences(getApplication().getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = this.preferences.edit();
            // One-time migration: when the stored marker differs from the current one, the
            // settings are loaded and saved again with legacyFlag cleared, and then the marker is
            // written.
            if (!"15".equals(this.preferences.getString("last_upgrade", ""))) {
                loadPreferences();
                AppState.legacyFlag = false;
                // saveSettings uses prefs, which loadPreferences has just set, so the two calls
                // must stay in this order.
                saveSettings();
                edit.putString("last_upgrade", "15");
                edit.commit();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Upgrade error: "), true);
        }
        Intent intent = new Intent(this, ScreenOffService.class);
        intent.setAction("org.galletor.ace.ScreenOffService");
        // BIND_AUTO_CREATE starts the service when needed. serviceConnection fills
        // screenOffService later, asynchronously.
        bindService(intent, this.serviceConnection, Service.BIND_AUTO_CREATE);
        if (this.systemDialogWatcher == null) {
            this.systemDialogWatcher = new SystemDialogWatcher(this);
        }
        SystemDialogWatcher systemDialogWatcher = this.systemDialogWatcher;
        systemDialogWatcher.homeKeyListener = AppUtils.defaultListener;
        // The receiver is an inner class of the watcher, registered on the watcher's context with
        // its filter. onDestroy unregisters the same instance.
        systemDialogWatcher.receiver = systemDialogWatcher.new CloseDialogReceiver();
        SystemDialogWatcher.CloseDialogReceiver closeDialogReceiver = systemDialogWatcher.receiver;
        if (closeDialogReceiver != null) {
            systemDialogWatcher.context.registerReceiver(closeDialogReceiver, systemDialogWatcher.filter);
        }
        AppUtils.logMessage(false, "App version: 1.2.372");
        StringBuilder deviceInfo = ErrorLogger.newMessage("Device info: ");
        JSONObject deviceJson = new JSONObject();
        try {
            Display defaultDisplay = getWindowManager().getDefaultDisplay();
            Display.Mode mode = defaultDisplay.getMode();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            defaultDisplay.getRealMetrics(displayMetrics);
            this.screenHeight = displayMetrics.heightPixels;
            // Diagonal in inches from pixels over dpi, rounded up. For example, 1920x1080 at 160
            // dpi gives sqrt(12² + 6.75²) ≈ 13.77, so 14.
            int screenSizeInches = (int) Math.ceil(Math.sqrt(Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2.0d) + Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2.0d)));
            // Density times 160 (DENSITY_DEFAULT), so a density of 2.0 gives 320.
            int densityDpi = (int) (displayMetrics.density * DisplayMetrics.DENSITY_DEFAULT);
            deviceJson.put("device_manufacturer", Build.MANUFACTURER);
            deviceJson.put("device_brand", Build.BRAND);
            deviceJson.put("device_model", Build.MODEL);
            deviceJson.put("device_board", Build.BOARD);
            deviceJson.put("device_hardware", Build.HARDWARE);
            deviceJson.put("real_screen_size_inches", screenSizeInches);
            deviceJson.put("real_screen_density_dpi", densityDpi);
            deviceJson.put("real_screen_resolution", displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);
            deviceJson.put("diplay_mode_resolution", mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight());
            deviceJson.put("display_physical_resolution", mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight());
            deviceJson.put("display_mode_refresh_rate", mode.getRefreshRate());
            deviceJson.put("display_info", Build.DISPLAY);
            deviceJson.put("version_release", Build.VERSION.RELEASE);
            deviceJson.put("api_level", "" + Build.VERSION.SDK_INT);
            deviceJson.put("build_id", Build.ID);
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error getting device info: "), true);
        }
        deviceInfo.append(deviceJson.toString());
        AppUtils.logMessage(false, deviceInfo.toString());
        AppUtils.logMessage(false, "Debug mode: false");
        AppUtils.logMessage(false, "FFMPEG available: " + FfmpegLibrary.isAvailable());
        // Forced density is applied before setContentView, so the layout inflates with the changed
        // metrics.
        applyDisplayDensity();
        // The theme is set before super.onCreate and setContentView so the inflated views pick it
        // up.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppState.cachePath = getCacheDir().getAbsolutePath();
        // Each view is stored in two fields under different names. Both point to the same object.
        this.mainFragment = this.browsingFragment = (MainFragment) getSupportFragmentManager().findFragmentById(R.id.browsingFragment);
        this.loadingBar = this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.loadingTextView = this.statusText = (TextView) findViewById(R.id.textView);
        this.splashView = this.splashScreen = (FrameLayout) findViewById(R.id.splashScreen);
        this.epgLayout = this.channelInfoLayout = (LinearLayout) findViewById(R.id.tvChannelInfo);
        this.titleView = this.channelNameText = (TextView) findViewById(R.id.tvChannelName);
        this.clockView = this.clockText = (TextView) findViewById(R.id.tvClock);
        this.epgChannelNameView = this.epgChannelNameText = (TextView) findViewById(R.id.tvEpgChannelName);
        this.epgClockText = (TextView) findViewById(R.id.tvEpgClock);
        this.epgProgramView = this.programmeTitleText = (TextView) findViewById(R.id.tvProgTitle);
        this.epgProgress = this.programmeProgressBar = (ProgressBar) findViewById(R.id.pbProgramme);
        this.statsView = this.statsText = (TextView) findViewById(R.id.tvStats);
        this.debugView = this.debugText = (TextView) findViewById(R.id.tvDebug);
        this.controlsLayout = this.debugInfoLayout = (LinearLayout) findViewById(R.id.debugInfo);
        this.debugInfoLayout.setVisibility(View.GONE);
        PlayerView playerView = (PlayerView) findViewById(R.id.videoView);
        this.playerView = playerView;
        playerView.setOnClickListener(new RefreshClickListener(this));
        this.playerView.setOnLongClickListener(new LongClickToggleListener(this));
        this.playerView.setOnKeyListener(new KeyHandler(this));
        // cookieManager is installed only if another handler is current, and its store is cleared
        // on every create.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
        cookieManager.getCookieStore().removeAll();
        try {
            // 52428800 bytes is 50 MiB, stored in the "http" subdirectory of the cache dir. A
            // failure only logs, and later readers see getInstalled() return null.
            HttpResponseCache.install(new File(getCacheDir(), "http"), 52428800L);
        } catch (IOException e) {
            AppUtils.logMessage(true, "HTTP response cache installation failed:" + e);
        }
        // find the first non-loopback IPv4 address of the active network
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // finishAffinity only requests the finish. The rest of onCreate still runs, and a
            // missing network then usually fails in the lookup below, which lands in the catch.
            if (!(activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting())) {
                showToastText(getString(R.string.toast_no_network), true, true);
                finishAffinity();
            }
            Iterator<LinkAddress> it = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork()).getLinkAddresses().iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                InetAddress address = it.next().getAddress();
                // Only the first IPv4 address that is not loopback is taken, and IPv6 addresses
                // are skipped. If none is found, deviceIp and localIpBytes keep their previous
                // values.
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    AppState.deviceIp = address.getHostAddress();
                    AppState.localIpBytes = address.getAddress();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToastText(getString(R.string.toast_no_network), true, true);
            finishAffinity();
        }
        // start the local web server and announce it over mDNS
        if (!AppState.deviceIp.isEmpty() && !WebServer.running) {
            try {
                AppUtils.logMessage(false, "Starting web server...");
                WebServer.running = true;
                // Port 8000 must agree with the mDNS record below and with the page URL built in
                // showQrCode(String, int).
                WebServer.configure(AppState.deviceIp, 8000, AppState.cachePath);
                new WebServer(this, WebServer.hostName, WebServer.port).start();
                AppUtils.logMessage(false, "Web server Started, " + WebServer.hostName + ":" + WebServer.port);
                try {
                    if (WebServer.jmdnsService == null) {
                        // JmDNS binds to the IPv4 address found above under a fixed host name, and
                        // is created only once per process.
                        InetAddress byAddress = InetAddress.getByAddress("astvweb", AppState.localIpBytes);
                        WebServer.jmdnsService = JmDNS.create(byAddress, null);
                    }
                    // A service listener is added on every create, even when an earlier create
                    // already added one.
                    WebServer.jmdnsService.addServiceListener("_astvweb._tcp.local.", new MdnsServiceListener());
                    if (WebServer.serviceInfo == null) {
                        WebServer.serviceInfo = ServiceInfo.create("_astvweb._tcp.local.", "astvweb", 8000, "port=8000");
                    }
                    WebServer.jmdnsService.registerService(WebServer.serviceInfo);
                } catch (Exception e) {
                    AppUtils.logMessage(true, "JMDNS: Error registering service: " + e.toString());
                    e.printStackTrace();
                }
            } catch (Exception e) {
                WebServer.running = false;
                ErrorLogger.logError(e, ErrorLogger.newMessage("Web server start failed: "), true);
            }
        }
        try {
            // ALL_CODECS lists all codecs, not only the regular ones. The flag is set if any codec
            // supports tunneled playback for any type, and it is never reset here.
            MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
            for (int codec = 0; codec < mediaCodecList.getCodecInfos().length; codec++) {
                for (int type = 0; type < mediaCodecList.getCodecInfos()[codec].getSupportedTypes().length; type++) {
                    if (mediaCodecList.getCodecInfos()[codec].getCapabilitiesForType(mediaCodecList.getCodecInfos()[codec].getSupportedTypes()[type]).isFeatureSupported("tunneled-playback")) {
                        AppState.tunnelSupported = true;
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error checking media codec tunneling capability: "), true);
        }
        try {
            TimeZone timeZone = TimeZone.getDefault();
            ActivityCallbackStub activityCallbackStub = new ActivityCallbackStub(this);
            // Time sync runs on its own thread and reports through ActivityCallbackStub, so
            // onCreate does not wait for it.
            new Thread(new NtpTimeSyncTask(activityCallbackStub, timeZone)).start();
        } catch (Exception e) {
            ErrorLogger.reportError(e, ErrorLogger.newMessage("Error setting timeShift: "), true);
        }
    }

    /**
     * Reverses onCreate's registrations: the close-dialog receiver and the service binding. When
     * AppState.showLogos is set, the whole app exits afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        SystemDialogWatcher systemDialogWatcher = this.systemDialogWatcher;
        if (systemDialogWatcher != null) {
            SystemDialogWatcher.CloseDialogReceiver closeDialogReceiver = systemDialogWatcher.receiver;
            if (closeDialogReceiver != null) {
                systemDialogWatcher.context.unregisterReceiver(closeDialogReceiver);
            }
        }
        if (this.serviceBound) {
            // The back-reference is cleared before unbinding, so the service no longer holds this
            // activity once it is destroyed.
            this.screenOffService.activity = null;
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            Service service = this.screenOffService;
            if (service != null) {
                service.stopSelf();
            }
        }
        if (AppState.showLogos) {
            exitApp();
        }
    }
    public ListView playlistView;
    public ListView backupView;
    public FrameLayout videoFrame;
    public WebStreamSniffer cacheManager;
    public PipListener secondaryPlaybackListener;
    public String pendingUrl;
    public boolean menuShown = false;
    public int errorCount = 0;
    public int selectedRow = 0;
    public int selectedColumn = 0;
    public long resumePositionMs = -1L;
    public boolean pipActive = false;
    public final DelayedTaskScheduler uiCallbacks = new DelayedTaskScheduler();
    public final DelayedTaskScheduler stallCheckCallbacks = new DelayedTaskScheduler();
    public int reconnectCount = 0;
    public final DelayedTaskScheduler playbackCallbacks = new DelayedTaskScheduler();
    public boolean qrCodeShown = false;
    public final DelayedTaskScheduler overlayCallbacks = new DelayedTaskScheduler();

    /**
     * Handles every item of the popups built by showChannelMenu. Unknown ids return false, so the
     * platform goes on with its own handling.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The menu is enabled again first, and branches that open a dialog clear it once more
        // before showing.
        AppState.menuEnabled = AppState.menuEnabledDefault;
        switch (item.getItemId()) {
            case R.id.openPlaylist:
                openPlaylist("", false);
                return true;
            case R.id.editPlaylist:
                try {
                    // Each row of the playlist list is a JSONObject with name and url. A missing
                    // field is logged and nothing opens.
                    showPlaylistDialog(((JSONObject) playlistView.getSelectedItem()).getString("name"),
                            ((JSONObject) playlistView.getSelectedItem()).getString("url"));
                } catch (Exception e) {
                    AppUtils.logMessage(true, "Error editing playlist: " + e.toString());
                }
                return true;
            case R.id.remove_channel: {
                // A single space is passed, so the label shows blank text instead of the generic
                // buffering message.
                setBufferingVisible(true, " ");
                // ChannelRemover reaches the UI thread through a one-shot pool. With a dead
                // activity nothing runs and the indicator stays.
                final Runnable task = new ChannelRemover(this);
                if (AppUtils.isActivityAlive(this)) {
                    ScheduledThreadPoolExecutor delayedExecutor = new ScheduledThreadPoolExecutor(1);
                    delayedExecutor.setRemoveOnCancelPolicy(true);
                    delayedExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
                    delayedExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
                    delayedExecutor.setKeepAliveTime(0, TimeUnit.MILLISECONDS);
                    delayedExecutor.schedule(() -> runOnUiThread(task), 0, TimeUnit.MILLISECONDS);
                    delayedExecutor.shutdown();
                }
            }
                return true;
            case R.id.categoryReset: {
                setBufferingVisible(true, "");
                final Runnable task = new CategoryResetRunnable(this);
                if (AppUtils.isActivityAlive(this)) {
                    ScheduledThreadPoolExecutor delayedExecutor = new ScheduledThreadPoolExecutor(1);
                    delayedExecutor.setRemoveOnCancelPolicy(true);
                    delayedExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
                    delayedExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
                    delayedExecutor.setKeepAliveTime(0, TimeUnit.MILLISECONDS);
                    delayedExecutor.schedule(() -> runOnUiThread(task), 0, TimeUnit.MILLISECONDS);
                    delayedExecutor.shutdown();
                }
            }
                return true;
            case R.id.reset_channel: {
                // Returns a channel to its original URL and name, deletes its cached logo and
                // fetches it again. Radio entries keep URL and name and only get their logo
                // refreshed.
                Channel selectedChannel = (Channel) mainFragment.getSelectedRowViewHolder().getSelectedItem();
                int arrayId = ChannelList.indexOfId(selectedChannel.id);
                // The selected card is found in the list by id. An id that is not in the list
                // makes the reset do nothing.
                if (arrayId >= 0) {
                    try {
                        // The cached logo file sits under the directory held in
                        // AppState.cachePath. Failing to delete it is logged, and the reset
                        // continues.
                        File imageCache = new File(AppState.cachePath + "/" + selectedChannel.logoFileName());
                        if (imageCache.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            imageCache.delete();
                        }
                    } catch (Exception e) {
                        AppUtils.logMessage(true, "Error deleting image from cache: " + e.toString());
                    }
                    if (!selectedChannel.type.equalsIgnoreCase("radio")) {
                        ChannelList.knownUrls.remove(selectedChannel.logoFileName());
                        // URL overrides in AppState.prefs are keyed by fav tag, so dropping the
                        // key restores the playlist URL on the next load.
                        if (AppState.prefs != null && AppState.prefs.has(selectedChannel.favTag)) {
                            AppState.prefs.remove(selectedChannel.favTag);
                        }
                        ChannelList.channels.get(arrayId).videoUrl = selectedChannel.originalVideoUrl;
                        try {
                            if (AppState.channelRenames != null
                                    && AppState.channelRenames.has(AppState.currentEpgKey)
                                    && AppState.channelRenames.getJSONObject(AppState.currentEpgKey)
                                            .has(selectedChannel.originalName)) {
                                AppState.channelRenames.getJSONObject(AppState.currentEpgKey)
                                        .remove(selectedChannel.originalName);
                                // When the rename map of this EPG key becomes empty, the key
                                // itself is removed.
                                if (AppState.channelRenames.getJSONObject(AppState.currentEpgKey).length() == 0) {
                                    AppState.channelRenames.remove(AppState.currentEpgKey);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ChannelList.channels.get(arrayId).name = selectedChannel.originalName;
                    }
                    mainFragment.notifyItemChanged(this, ChannelList.channels.get(arrayId).row,
                            ChannelList.channels.get(arrayId).pos);
                    ChannelList.knownUrls.remove(ChannelList.channels.get(arrayId).logoFileName());
                    ChannelList.channels.get(arrayId).fetchLogo(this);
                    if (!selectedChannel.type.equalsIgnoreCase("radio")) {
                        saveSettings();
                        loadEpgForPlaylist();
                        // Only the channel that is playing is restarted, so it picks up the
                        // original URL at once.
                        if (arrayId == AppState.scrollPos) {
                            startChannel(AppState.scrollPos);
                        }
                    }
                }
            }
                return true;
            case R.id.radioAddFile:
                // The file picker waits for the storage permission. runWithStoragePermission keeps
                // this task until the grant arrives.
                runWithStoragePermission(new FilePickerLaunchTask(this));
                return true;
            case R.id.radioAddPhone:
                findViewById(R.id.epgInfo).setVisibility(View.GONE);
                epgLayout.setVisibility(View.GONE);
                // PlaylistQrRunnable runs after the browsing layout has faded out.
                showBrowsingLayout(false, new PlaylistQrRunnable(this));
                return true;
            case R.id.radioAddUrl: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.dialog_title_open_radio);
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);
                builder.setPositiveButton(R.string.btn_ok, new InputDialogClickListener(this, input));
                builder.setNegativeButton(R.string.btn_cancel, CancelResetClickListener.instance);
                builder.setOnCancelListener(ResetFlagCancelListener.instance);
                builder.setOnDismissListener(DismissResetListener.instance);
                AppState.menuEnabled = false;
                builder.show();
            }
                return true;
            case R.id.tvAddFile:
                runWithStoragePermission(new OpenPlaylistPickerTask(this, ""));
                return true;
            case R.id.tvAddAce:
                editAcePlaylist("", "");
                return true;
            case R.id.tvAddPhone:
                findViewById(R.id.epgInfo).setVisibility(View.GONE);
                epgLayout.setVisibility(View.GONE);
                showBrowsingLayout(false, new ShowQrCodeTask(this));
                return true;
            case R.id.tvAddUrl:
                showPlaylistDialog("", "");
                return true;
            case R.id.show_qrcode:
                showQrCode(((Channel) mainFragment.getSelectedRowViewHolder().getSelectedItem()).videoUrl);
                return true;
            case R.id.logo_search: {
                Channel c = (Channel) mainFragment.getSelectedRowViewHolder().getSelectedItem();
                AppState.menuEnabled = false;
                Intent logoSearchIntent = new Intent(this, LogoSearchActivity.class);
                // The query is the trimmed, lowercased channel name. The result returns as
                // REQUEST_TITLES with an index extra.
                logoSearchIntent.putExtra("search_query", c.name.trim().toLowerCase());
                logoSearchIntent.putExtra("movie_id", c.id);
                startActivityForResult(logoSearchIntent, REQUEST_TITLES);
            }
                return true;
            case R.id.ace_search:
                // Ace search only opens when aceStatus equals "ok", ignoring case. Otherwise a
                // failure toast is shown.
                if (AppState.aceStatus.equalsIgnoreCase("ok")) {
                    // ChannelList.selected carries the channel to AceSearchActivity. onResume
                    // later applies its changed URL and clears it.
                    ChannelList.selected = (Channel) mainFragment.getSelectedRowViewHolder().getSelectedItem();
                    AppState.menuEnabled = false;
                    startActivity(new Intent(this, AceSearchActivity.class), null);
                } else {
                    showToastText(getString(R.string.toast_ace_engine_failed), true, true);
                }
                return true;
            case R.id.clearPlaylistCache:
                int selected = playlistView.getSelectedItemPosition();
                if (selected >= 0) {
                    try {
                        removeCumulativePlaylist(AppState.channels.getJSONObject(selected).getString("url"));
                    } catch (Exception e) {
                        AppUtils.logMessage(true, "Error deleting cumulative playlist: " + e.toString());
                    }
                }
                return true;
            case R.id.sharePlaylist:
                fetchGoogleToken(new ShowSharePlaylistDialogTask(this));
                return true;
            case R.id.acelinkFromPhone:
                showQrCode("acelink", R.string.label_acelink_qrcode);
                return true;
            case R.id.webvideoFromPhone:
                // The web-video QR waits for a fresh sign-in token first, while the ace-link QR
                // shows at once.
                fetchGoogleToken(() -> showQrCode("webvideo", R.string.label_webvideo_qrcode));
                return true;
            case R.id.acelinkIdInfohash:
                showOpenLinkDialog("");
                return true;
            case R.id.webvideoUrl:
                showOpenWebstreamDialog("");
                return true;
            case R.id.channelEdit:
                Channel channel = (Channel) mainFragment.getSelectedRowViewHolder().getSelectedItem();
                if (channel.type.equalsIgnoreCase("acelink")) {
                    String linkID = "";
                    String tmpStr = channel.videoUrl.toLowerCase();
                    int idPos;
                    if (tmpStr.contains("id=")) {
                        idPos = tmpStr.indexOf("id=") + 3;
                    } else if (tmpStr.contains("infohash=")) {
                        idPos = tmpStr.indexOf("infohash=") + 9;
                    } else {
                        if (tmpStr.startsWith("acestream://") || tmpStr.startsWith("infohash://")) {
                            linkID = channel.videoUrl;
                        }
                        idPos = -1;
                    }
                    // An ID ends at the following '&', or at the end of the URL when none follows.
                    int idPosEnd = idPos > 0 ? tmpStr.indexOf("&", idPos) : -1;
                    // Positions come from the lowercased copy but the substring is cut from the
                    // original URL. Both have the same length, so the id keeps its original case.
                    showOpenLinkDialog(idPos > 0 ? channel.videoUrl.substring(idPos, idPosEnd > 0 ? idPosEnd : channel.videoUrl.length()) : linkID);
                }
                if (channel.type.equalsIgnoreCase("webpage")) {
                    showOpenWebstreamDialog(channel.videoUrl);
                }
                return true;
            case R.id.channelLock:
                runWithParentLock((Channel) mainFragment.getSelectedRowViewHolder().getSelectedItem());
                return true;
            case R.id.channelUnlock:
                checkLockedStation((Channel) mainFragment.getSelectedRowViewHolder().getSelectedItem());
                return true;
            case R.id.channelRename: {
                Channel channelToRename = (Channel) mainFragment.getSelectedRowViewHolder().getSelectedItem();
                // Suggestions are the EPG channel ids when an EPG exists. The title uses the
                // original name, which RenameChannelListener also receives.
                int arrayId = ChannelList.indexOfId(channelToRename.id);
                if (arrayId >= 0) {
                    String orig = ChannelList.channels.get(arrayId).originalName;
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.dialog_title_rename, orig));
                    final AutoCompleteTextView input = new AutoCompleteTextView(this);
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
                    input.setOnLongClickListener(new AutoCompleteLongClickListener(input));
                    input.setOnClickListener(new DropdownToggleListener(this, input));
                    // set auto-complete options for autoCompleteTextView
                    if (currentEpg != null) {
                        ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<>(this,
                            android.R.layout.simple_dropdown_item_1line, currentEpg.channelIds);
                        input.setAdapter(autoCompleteAdapter);
                    }
                    builder.setView(input);
                    builder.setPositiveButton(getString(R.string.btn_ok),
                        new RenameChannelListener(this, input, channelToRename, arrayId, orig));
                    builder.setNegativeButton(getString(R.string.btn_cancel), new ResetCancelClickListener(this));
                    AppState.menuEnabled = false;
                    builder.show();
                }
            }
                return true;
            case R.id.restoreBackup:
                int slotToLoad = backupView.getSelectedItemPosition();
                final View slotView = backupView.getChildAt(slotToLoad);
                // Reuses the backup list's own click handler by performing a click on the selected
                // row.
                backupView.performItemClick(slotView, slotToLoad, slotToLoad);
                return true;
            case R.id.shareBackup: {
                AppState.menuEnabled = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.dialog_title_share_playlist));
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);
                builder.setPositiveButton(getString(R.string.btn_ok), new ShareSettingsClickListener(this, input));
                builder.setNegativeButton(getString(R.string.btn_cancel), CancelResetClickListener.instance);
                builder.setOnCancelListener(ResetFlagOnCancelListener.instance);
                builder.show();
            }
                return true;
            case R.id.categoryRename: {
                // The category title shown may be a display value. It is mapped back to the first
                // key in AppState.categoryRenames whose value equals it. If no value matches, the shown
                // name is used as the key.
                String orig = mainFragment.getSelectedRowViewHolder().getRow().getHeaderItem().getName();
                try {
                    if (AppState.categoryRenames != null && AppState.categoryRenames.length() > 0) {
                        JSONArray names = AppState.categoryRenames.names();
                        if (names != null) {
                            for (int i = 0, limit = names.length(); i < limit; i++) {
                                if (AppState.categoryRenames.getString(names.getString(i)).equals(orig)) {
                                    orig = names.getString(i);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    AppUtils.logMessage(true, "Error setting curCat while renaming category: " + e.toString());
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.dialog_title_rename, orig));
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);
                builder.setPositiveButton(getString(R.string.btn_ok), new RenameCategoryClickListener(this, input, orig));
                builder.setNegativeButton(getString(R.string.btn_cancel), CancelResetClickListener.instance);
                AppState.menuEnabled = false;
                builder.show();
            }
                return true;
            case R.id.categoryLock:
                if (ChannelList.channels != null && !ChannelList.channels.isEmpty()) {
                    // The task built here is run as the category lock action, either directly or
                    // after a password has been set.
                    CategoryRenameTask categoryLocker = new CategoryRenameTask(this);
                    // The password prompt is shown only when AppState.unlockPassword is empty.
                    // Otherwise the lock task runs at once.
                    if (AppState.unlockPassword.isEmpty()) {
                        setUnlockPassword(categoryLocker);
                    } else {
                        categoryLocker.run();
                    }
                }
                return true;
            case R.id.categoryUnlock:
                if (ChannelList.channels != null && !ChannelList.channels.isEmpty()) {
                    // A previous unlock is forgotten, so the password is asked for again.
                    AppState.unlocked = false;
                    // Unlocking is offered while unlockAttempts is below 5. From 5 on, only the reset
                    // toast is shown.
                    if (AppState.unlockAttempts < MAX_UNLOCK_ATTEMPTS) {
                        showInputDialog(this, getString(R.string.dialog_title_enter_unlock_password), "",
                            new CategoryRenamer(this), null);
                    } else {
                        showToast(R.string.toast_reset_to_unlock, true, true);
                    }
                }
                return true;
            case R.id.deletePlaylist:
                AppState.menuEnabled = false;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.dialog_title_delete_playlist));
                // On yes, RemoveSelectedItemListener deletes the selected playlist.
                builder.setPositiveButton(R.string.btn_yes, new RemoveSelectedItemListener(this));
                builder.setNegativeButton(R.string.btn_no, new CancelAndResetClickListener(this));
                builder.show();
                return true;
            default:
                return false;
        }
    }

    // =========================================================
    // Lifecycle: onPause
    // =========================================================

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the watchdog's first scheduled run. Players are then released and the settings
        // and HTTP cache written out while the app may still be killed in the background.
        stallCheckCallbacks.cancelTask();
        releasePlayer();
        saveSettings();
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
        // Closes the guide. During a pending playlist load, toggleEpg only shows its loading
        // toast.
        toggleEpg(false);
        AppState.keepScreenOn = false;
    }

    // =========================================================
    // Lifecycle: onResume
    // =========================================================

    @Override
    public void onResume() {
        // Stops the shutdown ticker that onStop may have started.
        AppUtils.stopTicker();
        ToastVisibility.toastPending = false;
        super.onResume();
        // While the file picker is open, the menu stays disabled across resumes.
        if (filePickerOpen) {
            AppState.menuEnabled = false;
        } else {
            AppState.menuEnabled = AppState.menuEnabledDefault;
        }
        AppState.showLogos = false;
        // On first run only onboarding starts. The rest of resume, including the watchdog, is
        // skipped.
        if (AppState.firstRun) {
            AppState.onboardingStarted = true;
            Intent onboardingIntent = new Intent(this, OnboardingActivity.class);
            onboardingIntent.setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(onboardingIntent);
        } else {
            // ------------------------------------------------------------------
            // Restore browsing-layout focus
            // ------------------------------------------------------------------
            if (isBrowsingVisible()) {
                // During a load, or while a search result is pending, focus returns to the
                // selected card, or to the fragment view if that fails. Otherwise the fragment
                // refreshes around scrollPos.
                if (AppState.loadPlaylistPending || ChannelList.selected != null) {
                    try {
                        mainFragment.getSelectedRowViewHolder().getSelectedItemViewHolder().view.requestFocus();
                    } catch (Exception e) {
                        mainFragment.requireView().requestFocus();
                    }
                } else {
                    mainFragment.scheduleRefresh(AppState.scrollPos, true, false);
                }
            } else {
                playerView.requestFocus();
            }
            EpgLoader.applyDisplayMode(this);
            // The watchdog's first tick waits connectTimeoutMs.
            stallCheckCallbacks.scheduleDelayed(this, stallCheckTask, AppState.connectTimeoutMs);
            // A new listener is created on every resume. Players built after this use it, and
            // earlier ones keep their old listener.
            playbackListener = new MainPlaybackListener();
            // The surface view is used when it is forced or not yet tested (the first PiP asks
            // whether it shows). Otherwise the texture view is used.
            pipView = findViewById(
                    AppState.useSurface || !AppState.surfaceTested ? R.id.pipSurfaceView : R.id.pipTextureView);
            // ------------------------------------------------------------------
            // Resume playback or restore the last channel
            // ------------------------------------------------------------------
            if (AppState.resumePlayback && (player != null && !player.isPlaying())) {
                startChannel(AppState.scrollPos);
            } else if (ChannelList.selected == null) {
                restoreLastChannel();
                // With a pending load nothing more happens. With the dialog shown, its service
                // rows are added again and the list takes focus.
                if (AppState.loadPlaylistPending || playlistDialogShown) {
                    if (playlistDialogShown) {
                        addPlaylistSystemEntries();
                        playlistView.requestFocus();
                    }
                } else {
                    setProgressVisible(true, R.string.message_pb_loading_playlist);
                    // Without Play Services (no sign-in, so no backend auth to load it), the
                    // playlist is loaded here while the loading indicator is shown.
                    if (AppState.playServicesStatus.equalsIgnoreCase("failed")) {
                        refreshPlayback(false);
                    }
                }
            } else {
                // The returning selection becomes the last channel and is played by
                // restoreLastChannel right away.
                saveLastChannel(ChannelList.selected);
                restoreLastChannel();
                // copy the selected channel's url into the channel list
                int overrideIndex = ChannelList.indexOfId(ChannelList.selected.id);
                if (overrideIndex >= 0) {
                    ChannelList.channels.get(overrideIndex).videoUrl = ChannelList.selected.videoUrl;
                }
                // Playlist channels keep the new URL as an override keyed by fav tag, found
                // channels get their stored entry updated, and other types only change in memory.
                if (ChannelList.selected.type.equalsIgnoreCase("playlist")) {
                    try {
                        // store the url override keyed by fav tag
                        AppState.prefs.put(
                                ChannelList.selected.favTag,
                                ChannelList.selected.videoUrl);
                    } catch (Exception e) {
                        AppUtils.logMessage(true,
                                "Error adding url override " + e.toString());
                    }
                } else if (ChannelList.selected.type.equalsIgnoreCase("found")) {
                    // update the url of the matching "found" channel
                    int listIndex = EpgLoader.indexOfJsonKey(AppState.foundChannels,
                            "fav_tag",
                            ChannelList.selected.favTag);
                    if (listIndex >= 0) {
                        try {
                            AppState.foundChannels.getJSONObject(listIndex).put(
                                    "url",
                                    ChannelList.selected.videoUrl);
                        } catch (Exception e) {
                            AppUtils.logMessage(true,
                                    "Error changing found channel url: " + e.toString());
                        }
                    }
                }
                // Cleared so the next resume takes the normal path.
                ChannelList.selected = null;
                saveSettings();
            }
        }
    }
    public int pendingIndex = 0;
    public final DelayedTaskScheduler pipScheduler = new DelayedTaskScheduler();
    public Runnable pendingAction = null;


    @Override
    public void onStart() {
        ToastVisibility.toastPending = false;
        super.onStart();
        applyDisplayDensity();
        AppUtils.logMessage(false, "Setting main thread priority...");
        if (getMainLooper() != null) {
           // The main thread is raised to top priority on every start.
           getMainLooper().getThread().setPriority(Thread.MAX_PRIORITY);
        }
        AppUtils.logMessage(false, "Creating request queues...");
        // The Volley queue is created once for each activity instance and then reused.
        if (this.requestQueue == null) {
            this.requestQueue = AppUtils.newVolleyQueue(this);
        }
        AppUtils.logMessage(false, "Loading settings...");
        // Settings are loaded before checkEngine, so the check uses the stored host and port.
        loadPreferences();
        AppUtils.logMessage(false, "Checking AceStream engine...");
        checkEngine();
        // No channel is marked for return from the web view yet, and onBackPressed skips the
        // restore for negative values.
        AppState.selectedIndex = -1;
        AppUtils.logMessage(false, "Checking gPS availability...");
        // Anything other than SUCCESS counts as Play Services missing and disables sign-in below.
        AppState.playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        AppUtils.logMessage(false, "gPS available: " + AppState.playServicesAvailable);
        if (AppState.playServicesAvailable) {
            // The client is built once. Later starts skip both the hint toast and silent sign-in,
            // since epgLoader is already set.
            if (this.epgLoader == null && !AppState.signInDisabled) {
                String clientId = getString(R.string.web_client_id);
                GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(clientId)
                        .requestEmail()
                        .requestProfile()
                        .build();
                if (!playlistDialogShown && !AppState.signInDisabled) {
                    showToastText(getString(R.string.dialog_message_sign_in), false, true);
                }
                // Silent sign-in success feeds onSignInResult on the main thread, and failure goes
                // to ConnectionFailureListener.
                Task<GoogleSignInAccount> signInTask = (epgLoader = GoogleSignIn.getClient(this, signInOptions)).silentSignIn();
                OnSuccessListener<GoogleSignInAccount> successListener = this::onSignInResult;
                Executor executor = TaskExecutors.MAIN_THREAD;

                signInTask.addOnSuccessListener(executor, successListener);

                ConnectionFailureListener failureListener = new ConnectionFailureListener(this);
                signInTask.addOnFailureListener(executor, failureListener);
            }
        } else {
            // "failed" silences sign-in for showStatusToast and makes onResume load the playlist
            // itself.
            AppState.playServicesStatus = "failed";
        }
    }


    /**
     * Replaces AppState.settingsJson wholesale, so any other keys are lost. On an exception the
     * object may be left with only some fields set.
     */
    public final void saveLastChannel(Channel channel) {
        try {
            AppState.settingsJson = new JSONObject();
            AppState.settingsJson.put("fav_tag", channel.favTag);
            AppState.settingsJson.put("name", channel.name);
            AppState.settingsJson.put("url", channel.videoUrl);
            // Stores the list position found by id. restoreLastChannel later reads it back into
            // scrollPos.
            AppState.settingsJson.put("index", ChannelList.indexOfId(channel.id));
        } catch (Exception e) {
            AppUtils.logMessage(true, "Error setting last channel json: " + e.toString());
        }
    }

    /**
     * If index is out of range or there is no channel list, the title falls back to the saved last
     * channel name.
     */
    public void showChannelInfo(int index) {
        this.epgProgramView.setVisibility(View.GONE);
        epgProgress.setVisibility(View.GONE);
        if (ChannelList.channels != null && index >= 0 && index < ChannelList.channels.size()) {
            Channel channel = ChannelList.channels.get(index);
            this.titleView.setText(channel.name);

            // Get current programme
            if (currentEpg != null && currentEpg.isLoaded) {
                // The programme lookup uses the channel's display name.
                TimedEntry programme = currentEpg.getCurrentProgramme(channel.displayName());
                if (programme != null) {
                    // The text shown as the programme title comes from the entry's url field.
                    this.epgProgramView.setText(programme.url);
                    this.epgProgramView.setVisibility(View.VISIBLE);
                    // Max and progress are whole seconds. A 30-minute programme gives max 1800,
                    // and 10 minutes into it gives progress 600.
                    int duration = Math.round((programme.end.getTime() - programme.start.getTime()) / 1000f);
                    epgProgress.setMax(duration);
                    int elapsed = Math.round((new Date().getTime() - programme.start.getTime()) / 1000f);
                    epgProgress.setProgress(elapsed);
                    epgProgress.setVisibility(View.VISIBLE);
                }
            }
        } else {
            try {
                if (AppState.settingsJson != null && AppState.settingsJson.has("name")) {
                    this.titleView.setText(AppState.settingsJson.getString("name"));
                }
            } catch (Exception ignored) {

            }
        }
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
        // A new scheduler per call. Its clock loop ends on the first tick after epgLayout is
        // hidden.
        final DelayedTaskScheduler fragmentState = new DelayedTaskScheduler();
        // When player.getVolume() is exactly 0, the radio hint is shown and the panel holds 5 s instead of 3
        // s before fading.
        boolean radioMuted = this.player != null && this.player.getVolume() == 0.0f;
        if (radioMuted) {
            findViewById(R.id.radioInfo).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.radioInfo).setVisibility(View.GONE);
        }
        this.epgLayout.setVisibility(View.VISIBLE);


        // Refreshes the clock every second while the info panel is shown
        fragmentState.scheduleOnUi(this, new Runnable() {
            @Override
            public void run() {
                TextView view = clockView;
                LocalTime now = LocalTime.now();
                view.setText(now.format(formatter));
                if (epgLayout.isShown()) {
                    fragmentState.scheduleDelayed(MainActivity.this, this, 1000);
                }
            }
        });
        this.epgLayout.setAlpha(1.0f);
        // Fades out over 1 s after the hold. RadioHintHider runs at the end and gets the muted
        // flag.
        this.epgLayout.animate().alpha(0.0f).setDuration(1000).setStartDelay(radioMuted ? 5000 : 3000).withEndAction(new RadioHintHider(this, radioMuted));
    }

    /**
     * show true opens the programme guide, show false closes it. Nothing changes while a playlist load
     * is pending.
     */
    public void toggleEpg(boolean show) {
        if (AppState.loadPlaylistPending) {
            showToast(R.string.toast_channels_loading, false,true);
            return;
        }
        if (show) {
            if (isBrowsingVisible()) {
                showBrowsingLayout(false, null);
            }
            
            if (currentEpg != null) {
                // An EPG that is loaded but has no programmes and one still loading get different
                // toasts. Both fall back to the info panel.
                if (!currentEpg.isLoaded || currentEpg.programmes == null || currentEpg.programmes.isEmpty()) {
                    showToastText(currentEpg.isLoaded ? getString(R.string.toast_epg_not_loaded) : getString(R.string.toast_epg_is_loading), false, true);
                    showChannelInfo(AppState.scrollPos);
                }
                else {
                    // Queues PlayChannelRunnable, which cancels pending PiP work before the guide
                    // opens.
                    scheduleUiTask(false, false);
                     // The guide fragment is created once and reused. Later opens only move it to
                     // AppState.scrollPos and call requestRefresh.
                     if (this.programGuide == null) {
                         this.programGuide = new EpgGuideFragment();
                         // timeZone is set only when AppState.timeOffsetSeconds is non-zero.
                         if (AppState.timeOffsetSeconds != 0) {
                             // Offset = current zone offset minus the sync correction. A zone at
                             // +3600 s with timeOffsetSeconds 60 gives +3540 s.
                             this.programGuide.timeZone = ZoneOffset.ofTotalSeconds(ZonedDateTime.now().getOffset().getTotalSeconds() - (int)AppState.timeOffsetSeconds);
                         }
                         this.programGuide.selectedChannelIndex = AppState.scrollPos;
                     }
                     else {
                         this.programGuide.selectedChannelIndex = AppState.scrollPos;
                         this.programGuide.requestRefresh();
                     }
                    findViewById(R.id.epgInfo).setVisibility(View.GONE);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
                    // replace swaps in the same fragment instance, so repeated opens do not stack
                    // copies.
                    beginTransaction.replace(R.id.epgBrowser, this.programGuide);
                    beginTransaction.commit();


                    findViewById(R.id.epgBrowser).setVisibility(View.VISIBLE);
                    findViewById(R.id.epgBrowser).requestFocus();
                    // show is true here, so epgVisible turns true only on a successful open.
                    this.epgVisible = show;
                }
            } else {
                showToastText(getString(R.string.toast_epg_not_loaded), true, true);
                showChannelInfo(AppState.scrollPos);
            }
        } else {
            if (this.programGuide != null) {
                this.programGuide.setTopMenuVisibility(false);
            }
             // While the visible guide has a preview pending (its selection is off the playing
             // channel's programme on now), hiding does not close the guide. It re-scrolls to
             // AppState.scrollPos instead. In every other case the browser view is hidden.
             if (!AppState.showLogos && epgVisible && this.programGuide != null && this.programGuide.previewPending && this.programGuide.getProgramGuideGrid().getAdapter() != null) {
                 this.programGuide.getProgramGuideGrid().getAdapter().notifyDataSetChanged();
                 EpgGuideFragment guide = this.programGuide;
                 Integer channelId = AppState.scrollPos;
                 if (channelId != null) {
                     EpgGroup guideChannel = guide.epgData.getGroup(channelId);
                     String channelKey = guideChannel != null ? guideChannel.getId() : null;
                     guide.scrollToChannelWithId(channelKey);
                 }
             }
             else {
                findViewById(R.id.epgBrowser).setVisibility(View.GONE);
                this.epgVisible = false;
            }
        }
    }

    /**
     * append true appends a new playlist; append false edits the entry at the list's selected position. With
     * append false and reload true, the edited URL becomes current and playback reloads.
     */
    public void addPlaylist(String name, String url, boolean append, boolean reload) {
        // Service rows are removed first, so a selected position refers to real playlists.
        // addPlaylistSystemEntries puts the rows back after the change.
        cleanPlaylistData();
        if (!(url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("file://") || url.toLowerCase().startsWith("acestream://"))) {
            url = "http://" + url;
        }
        try {
            if (append) {
                JSONObject playlist = new JSONObject();
                playlist.put("name", name);
                playlist.put("url", url);
                AppState.channels.put(playlist);
            } else {
                AppState.channels.getJSONObject(this.playlistView.getSelectedItemPosition()).put("name", name);
                AppState.channels.getJSONObject(this.playlistView.getSelectedItemPosition()).put("url", url);
            }
            saveSettings();
            addPlaylistSystemEntries();
            updatePlaylistSelector();
        } catch (Exception e) {
            AppUtils.logMessage(true, "Error adding playlist: " + e.toString());
        }
        if (append) {
            // Length 2 means the new playlist plus a single service row, so the first row opens at
            // once instead of asking.
            if (AppState.channels.length() == 2) {
                this.playlistView.setSelection(0);
                openPlaylist("", false);
                return;
            }
            // SelectItemClickListener gets the new URL and switches to it on yes.
            AlertDialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.dialog_title_playlist_added).setMessage(getString(R.string.dialog_message_playlist_added, name)).setPositiveButton(R.string.btn_yes, new SelectItemClickListener(this, url)).setNegativeButton(R.string.btn_no, CancelOnClickListener.INSTANCE).setOnCancelListener(new MainCancelListener(this)).create();
            AppState.menuEnabled = false;
            dialog.show();
            // "Yes" starts focused.
            Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (b != null) {
                b.requestFocus();
                return;
            }
            return;
        } else if (reload) {
            AppState.playlistUrl = url;
            AppState.channelsLoaded = false;
            refreshPlayback(true);
            return;
        } else {
            return;
        }
    }

    /**
     * Builds the popup for the selected card and hides items the current state does not allow. For
     * the channel menu, a locked channel or locked items in the fragment require the password
     * first, and ChannelMenuIfUnlockedTask then reopens this menu.
     */
    public void showChannelMenu(final View view, final int menuRes) {
        Channel c = null;
        if (mainFragment != null && mainFragment.getSelectedRowViewHolder() != null) {
            Object selected = mainFragment.getSelectedRowViewHolder().getSelectedItem();
            if (selected instanceof Channel) {
                c = (Channel) selected;
            }
            if (menuRes == R.menu.channel_menu && c != null && ((c.isLocked() || mainFragment.hasLockedItems) &&!AppState.unlocked)) {
                if (AppState.unlockAttempts < MAX_UNLOCK_ATTEMPTS) {
                    showInputDialog(this, getString(R.string.dialog_title_enter_unlock_password), "", new ChannelMenuIfUnlockedTask(this, view, menuRes), null);
                }
                else {
                    showToast(R.string.toast_reset_to_unlock, true, true);
                }
                return;
            }
        }
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.inflate(menuRes);

         final MenuItem aceSearchItem = popupMenu.getMenu().findItem(R.id.ace_search);
         if (aceSearchItem != null) {
             // Ace search is shown only to authorized users on playlist or found channels.
             if (AppState.authorized && c != null && (c.type.equalsIgnoreCase("playlist") || c.type.equalsIgnoreCase("found"))) {
                 aceSearchItem.setVisible(true);
             } else {
                 aceSearchItem.setVisible(false);
             }
         }

        final MenuItem editItem = popupMenu.getMenu().findItem(R.id.channelEdit);
        if (editItem != null) {
            // Edit is shown only to authorized users on acelink or webpage channels, matching the
            // branches in onMenuItemClick.
            if (AppState.authorized && c != null  && (c.type.equalsIgnoreCase("acelink") || c.type.equalsIgnoreCase("webpage"))) {
                editItem.setVisible(true);
            } else {
                editItem.setVisible(false);
            }
         }
        
        final MenuItem shareItem = popupMenu.getMenu().findItem(R.id.sharePlaylist);
        if (shareItem != null) {
            if (AppState.authorized) {
                shareItem.setVisible(true);
            } else {
                shareItem.setVisible(false);
            }
         }
        
        final MenuItem lockItem = popupMenu.getMenu().findItem(R.id.channelLock);
        if (lockItem != null) {
            // Lock is hidden for locked or radio channels, and shown in every other case,
            // including when no channel is selected.
            lockItem.setVisible(c != null && (c.isLocked() || c.type.equalsIgnoreCase("radio"))?false:true);
        }

        final MenuItem unlockItem = popupMenu.getMenu().findItem(R.id.channelUnlock);
        if (unlockItem != null) {
            // Unlock shows only for a locked, non-radio channel while password prompts remain.
            unlockItem.setVisible(c != null && c.isLocked() && !c.type.equalsIgnoreCase("radio")?AppState.unlockAttempts < MAX_UNLOCK_ATTEMPTS:false);

        }

        final MenuItem categoryUnlockItem = popupMenu.getMenu().findItem(R.id.categoryUnlock);
        if (categoryUnlockItem != null) {
            categoryUnlockItem.setVisible(AppState.unlockAttempts < MAX_UNLOCK_ATTEMPTS);
        }

        final MenuItem addAceItem = popupMenu.getMenu().findItem(R.id.tvAddAce);
        if (addAceItem != null) {
            addAceItem.setVisible(AppState.aceStatus.equalsIgnoreCase("ok") && AppState.authorized);
        }

        try {
            final String header = mainFragment.getSelectedRowViewHolder().getRow().getHeaderItem().getName();
            // Categories built from ace results, ace links and web pages cannot be renamed or
            // reset.
            boolean renamable = !header.equalsIgnoreCase(getString(R.string.bf_header_ace_results)) && !header.equalsIgnoreCase(getString(R.string.bf_header_ace_links)) && !header.equalsIgnoreCase(getString(R.string.bf_header_webpages));
            MenuItem renameItem = popupMenu.getMenu().findItem(R.id.categoryRename);
            if (renameItem != null) {
                renameItem.setVisible(renamable);
            }
            MenuItem resetItem = popupMenu.getMenu().findItem(R.id.categoryReset);
            if (resetItem != null) {
                resetItem.setVisible(renamable);
            }
        } catch (Exception e) {
            AppUtils.logMessage(true, e.toString());
        }

        // Cleared just before showing, like every dialog here.
        AppState.menuEnabled = false;
        popupMenu.show();
    }

    public void addRadio(String name, String inUrl) {
        try {
            String url = (inUrl.toLowerCase().startsWith("http") || inUrl.toLowerCase().startsWith("file://"))? inUrl: "http://"+inUrl;
            int index = EpgLoader.indexOfJsonKey(AppState.backups, "url", url);
            // A negative index means the URL is not yet in AppState.backups. A known URL is
            // replayed directly under its stored name.
            if (index < 0) {
                if (url.toLowerCase().startsWith("http")) {
                    setBufferingVisible(true, getString(R.string.message_pb_loading, name));
                    RequestQueue queue = this.requestQueue;
                    Request<String> httpRequest = new StringRequest(Request.Method.GET, url, new RadioResponseListener(this, name, url), new RadioErrorCallback(this));
                    queue.add(httpRequest);
                    httpRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 0f));
                } else {
                        setBufferingVisible(true, getString(R.string.message_pb_loading, name));
                        // The thread gets inUrl as typed, not the normalised url.
                        new Thread(new PlaylistLoadRunnable(this, inUrl, name)).start();
                }
            } else {
                String radioName = AppState.backups.getJSONObject(index).getString("name");
                setBufferingVisible(true, getString(R.string.message_pb_loading, radioName));
                loadSource(radioName, url);
            }
        } catch (Exception e) {
            setBufferingVisible(false, "");
            AppUtils.showAlertDialog(this, getString(R.string.toast_radio_not_loaded), "", true, null);
            AppUtils.logMessage(true, "Error adding internet radio: " + e.toString());
        }
    }

    /**
     * Cancels pending pipScheduler work and clears pipStarted before queuing PlayChannelRunnable. A fresh
     * one-thread pool is created on every call, and the task goes back to the UI thread through
     * runOnUiThread. Nothing is scheduled once the activity is no longer alive.
     */
    public final void scheduleUiTask(final boolean delayed, final boolean force) {
        this.pipScheduler.cancelTask();
        pipStarted = false;
        Runnable task = new PlayChannelRunnable(this, delayed, force);
        if (AppUtils.isActivityAlive(this) ) {
            ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1);
            pool.setRemoveOnCancelPolicy(true);
            pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            pool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            pool.setKeepAliveTime(0, TimeUnit.MILLISECONDS);
            Runnable gate = () -> {
                    runOnUiThread(task);
            };
            pool.schedule(gate,0,TimeUnit.MILLISECONDS);
            pool.shutdown();
        }
    }

    /**
     * Asks the engine at host:port for its version. EngineStatusCallback and
     * EngineNotFoundCallback handle the result, and until then the status reads "searching".
     */
    public final void checkEngine() {
        engineCheckDone = false;
        AppState.aceStatus = "searching";
        String host = AppState.engineHost;
        String port = AppState.enginePort;
        String engineAddress = host + ":" + port;
        String versionUrl = "http://" + engineAddress + "/webui/api/service?method=get_version&format=json";
        AppUtils.logMessage(false, "Checking AceStream engine status at " + engineAddress);
        RequestQueue queue = this.requestQueue;
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, versionUrl, null, new EngineStatusCallback(this, host, port), new EngineNotFoundCallback(this, host, port));
        // Server errors are retried as well, under the policy below.
        request.setShouldRetryServerErrors(true);
        // Same request with a 5000 ms timeout and up to 5 retries. Each retry is logged before
        // super.retry decides whether another attempt follows.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 5, 0f) {
            @Override
            public void retry(VolleyError volleyError) throws VolleyError {
                AppUtils.logMessage(false, "AceStream engine check - retry on error: " + AppUtils.getVolleyErrorMessage(volleyError));
                super.retry(volleyError);
            }
        });
        queue.add(request);
    }

    public final void showQrCode(String path, int titleRes) {
        // AppState.hostOverride wins when it is non-empty; otherwise AppState.deviceIp is the host.
        // Port 8000 and path are appended.
        String baseUrl = "http://" + (AppState.hostOverride.isEmpty() ? AppState.deviceIp : AppState.hostOverride);
        String pageUrl = baseUrl + ":8000/" + path;
        showBrowsingLayout(false, null);
        findViewById(R.id.epgInfo).setVisibility(View.GONE);
        epgLayout.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.mainQRCodeLabel)).setText(titleRes);
        ((ImageView) findViewById(R.id.qrcodeViewMain)).setImageBitmap(new QrCodeEncoder(32).encodeQr(pageUrl, 12));
        findViewById(R.id.qrCodeLayout).setVisibility(View.VISIBLE);
    }

	public final DelayedTaskScheduler lanScanScheduler = new DelayedTaskScheduler();

	/**
	 * The permission is requested when the activity is not alive or READ_EXTERNAL_STORAGE is not
	 * granted. Only one action is kept, so a later call replaces an
	 * earlier pending one.
	 */
	public final void runWithStoragePermission(Runnable action) {
		if (!AppUtils.isActivityAlive(this) ||
				ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
			pendingAction = action;
			// Request code 101 is matched in onRequestPermissionsResult, which runs pendingAction
			// once permission is granted.
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
					101);
		} else {
			runOnUiThread(action);
		}
	}

	/**
	 * Returns the dialog before RadioDialogRunnable fills and shows it on the UI thread. A null
	 * array or a dead activity returns null.
	 */
	public final AlertDialog showJsonDialog(JSONArray jsonArray) {
		if (jsonArray == null || !AppUtils.isActivityAlive(this)) return null;
		setBufferingVisible(false, "");
		AlertDialog dialog = new AlertDialog.Builder(this, R.style.WrapContentDialog).create();
		dialog.setOnCancelListener(ResetFrameRateCancelListener.instance);
		AppState.menuEnabled = false;
		runOnUiThread(new RadioDialogRunnable(this, dialog, jsonArray));
		return dialog;
	}

	/**
	 * Rebuilds AppState.channels without rows whose url is empty, which removes the add and
	 * restore service rows. A row without url throws, is logged and is dropped. A null list
	 * becomes empty.
	 */
	public final void cleanPlaylistData() {
		// Keep only playlists that have a URL
		JSONArray cleanData = new JSONArray();
		if (AppState.channels != null) {
			for (int i = 0; i < AppState.channels.length(); i++) {
				try {
					if (!AppState.channels.getJSONObject(i).getString("url").isEmpty())
						cleanData.put(AppState.channels.getJSONObject(i));
				} catch (Exception ex) {
					ErrorLogger.logError(ex, new StringBuilder("Error cleaning playlist data: "), true);
				}
			}
		}
		AppState.channels = cleanData;
	}

	/**
	 * Deletes the cached playlist stored under the hash of the lowercased URL, the same key
	 * savePlaylistCache and loadCumulativePlaylist use.
	 */
	public void removeCumulativePlaylist(String url) {
		String key;

		if (prefs == null) {
			prefs = getSharedPreferences(getApplication().getPackageName(), MODE_PRIVATE);
		}
		SharedPreferences.Editor editor = prefs.edit();
		try {
			// Delete cumulative playlist
			key = EpgLoader.hashKey(url.toLowerCase());
			editor.remove(key);
		} catch (Exception ex) {
			ErrorLogger.logError(ex, new StringBuilder("Error deleting cumulative playlist: "), true);
		}
		editor.commit();
	}

	/**
	 * A LAN scan is scheduled only while no engine has been confirmed by the check or by playback.
	 */
	public final void startLocalNetworkSearch() {
		if (!engineCheckDone && !AppState.aceStatus.equalsIgnoreCase("ok")) {
			AppUtils.logMessage(true, "Starting AceStream search in local network...");
			lanScanScheduler.scheduleTask(new EngineLanScanTask(this));
		}
	}

	/**
	 * Returns "ok" only when error is JSON null and result.version is non-empty. For example,
	 * {"error":null,"result":{"version":"x"}} gives "ok". Empty or null input gives "searching",
	 * and a missing key gives the check-error text.
	 */
	public final String checkEngineStatus(JSONObject result) {
		String status;
		if (result != null && result.length() >= 1) {
			try {
				if (String.valueOf(result.get("error")).equalsIgnoreCase("null") && !result.getJSONObject("result").getString("version").isEmpty()) {
					status = "ok";
				} else {
					status = "searching";
				}
			} catch (Exception ex) {
				status = "Acestream Engine check error: " + ex.toString();
			}
		} else {
			status = "searching";
		}
		return status;
	}

	/**
	 * Cancels any earlier task on this scheduler first, so only one retry loop runs per scheduler.
	 * The runnable below then schedules itself again every AppState.readTimeoutMs for as long as
	 * its condition holds.
	 */
	public final void startPlaybackWithRetry(final SimpleExoPlayer target, final DelayedTaskScheduler scheduler, final boolean retry) {
		scheduler.cancelTask();
		scheduler.scheduleOnUi(this, new Runnable() {
			// attempt belongs to this runnable, so each call of startPlaybackWithRetry starts
			// counting at 0.
			public int attempt = 0;

			@Override
			public void run() {
				BasePlayer current = target;
				// Retries only while target is set, isPlaying() is false and no channel switch is in
				// progress. It also needs playback not yet started, or, when retry is true, the
				// PIP playback not started. If any of these fails, the loop stops.
				if (current != null && !current.isPlaying() && (!AppState.playbackStarted || (retry && !pipStarted)) && !AppState.channelSwitching) {
					AppUtils.logMessage(false, (attempt == 0 ? "Starting" : "Retrying (" + attempt + ")") + " playback...");
					// The second argument is true only from the third run on. The log reads
					// "Starting" when attempt is 0, "Retrying (1)" when it is 1, and when it is 2
					// restartPlayer gets true.
					restartPlayer(target, attempt > 1);
					attempt++;
					scheduler.scheduleDelayed(MainActivity.this, this, AppState.readTimeoutMs);
					return;
				}
				// The loop ends here: the scheduler is cleared and the counter reset.
				scheduler.cancelTask();
				attempt = 0;
			}
		});
	}

	/**
	 * Returns -1 unless radioPlayer exists, isPlaying() is true and its media item has
	 * playbackProperties set. Errors also
	 * give -1.
	 */
	public final int findCurrentChannelIndex(JSONArray playlist) {
		int index = -1;
		try {
			if (radioPlayer != null && radioPlayer.isPlaying()) {
				MediaItem mediaItem = radioPlayer.getCurrentMediaItem();
				if (mediaItem != null) {
					MediaItem.PlaybackProperties playbackProperties = mediaItem.playbackProperties;
					if (playbackProperties != null) {
						String url = playbackProperties.uri.toString();
						// Find the current channel index in playlist
						index = EpgLoader.indexOfJsonKey(playlist, "url", url);
					}
				}
			}
		} catch (Exception ex) {
			ErrorLogger.logError(ex, new StringBuilder("Error getting currently playing channel in radio playlist: "), true);
		}
		return index;
	}


	/**
	 * Case-insensitive match on url. Returns -1 when nothing matches or reading the list throws.
	 */
	public int findPlaylistIndex(String playlistUrl) {
		int playlistIndex = -1;
		try {
			int channelCount = AppState.channels.length();
			JSONObject channelItem;
			for(int i=0; i < channelCount; i++) {
				channelItem = AppState.channels.getJSONObject(i);
				if (channelItem.getString("url").equalsIgnoreCase(playlistUrl)) {
					return i;
				}
			}
		} catch (Exception ex) {
			ErrorLogger.logError(ex, new StringBuilder("EPG dialog preparation error: "), true);
		}
		return playlistIndex;
	}

	/**
	 * The radio reference is kept after release. playInternetRadio replaces it with a new player.
	 */
	public final void stopPlayer() {
		radioStarted = false;
		if (radioPlayer != null) {
			radioPlayer.stop(true);
			radioPlayer.release();
		}
	}

	public void playChannel(int index) {
		if (AppState.loadPlaylistPending) {
			showToast(R.string.toast_channels_loading, false, true);
			return;
		}
		// resumePlayback lets onResume restart a player that stopped.
		AppState.resumePlayback = true;
		index = adjustRadioIndex(index);
		if (player != null && player.isPlaying()) {
			// Remembers the playing channel so back from the web view can return to it.
			AppState.selectedIndex = AppState.scrollPos;
		}
		findViewById(R.id.epgInfo).setVisibility(View.GONE);
		startChannel(index);
	}

	/**
	 * Does nothing when the names match ignoring case or either name is empty. The cumulative
	 * playlist is also not copied then. Returns true only when the default playlist equals the old
	 * name.
	 */
	public final boolean renamePlaylist(String oldPlName, String newPlName) {
		boolean updateAutoStartUrl;
		
		updateAutoStartUrl = false;
		if (!oldPlName.equalsIgnoreCase(newPlName) && !oldPlName.isEmpty() && !newPlName.isEmpty()) {
			// Updating favorites
			String oldUrlPrefix = EpgLoader.hashKey(oldPlName.toLowerCase()) + "_";
			String newUrlPrefix = EpgLoader.hashKey(newPlName.toLowerCase()) + "_";
			// Save new cumulative playlist
			savePlaylistCache(newPlName, loadCumulativePlaylist(oldPlName).replace(oldPlName, newPlName));
			// Updating old URLs where necessary
			HashSet<String> adjustedFavorites = new HashSet<>();
			String cacheKey;
			for (String oldKey : AppState.favoriteKeys) {
				// Favorite keys start with hash(name) + "_". Only that prefix is swapped, and
				// other keys pass through unchanged.
				cacheKey = oldKey.startsWith(oldUrlPrefix) ? oldKey.replace(oldUrlPrefix, newUrlPrefix) : oldKey;
				adjustedFavorites.add(cacheKey);
			}
			AppState.favoriteKeys.clear();
			AppState.favoriteKeys.addAll(adjustedFavorites);
			// Was the renamed playlist the default one?
			updateAutoStartUrl = AppState.playlistUrl.equalsIgnoreCase(oldPlName);
		}
		return updateAutoStartUrl;
	}

	/**
	 * Two-step dialog: name first, then URL. PlaylistRenameClickListener gets urlBuilder to show
	 * next, and the name dialog's neutral button loads from a file instead.
	 */
	public final void showPlaylistDialog(String playlistName, String playlistUrl) {
		final AlertDialog.Builder urlBuilder = new AlertDialog.Builder(this);

		urlBuilder.setTitle(getString(R.string.dialog_title_playlist_url));
		final EditText urlInput = new EditText(this);
		urlInput.setInputType(InputType.TYPE_CLASS_TEXT);
		if (playlistUrl.isEmpty()) {
			urlInput.setText("");
		} else {
			urlInput.setText(playlistUrl);
		}
		urlBuilder.setView(urlInput);
		urlBuilder.setPositiveButton(getString(R.string.btn_ok), new EditPlaylistListener(this, urlInput, playlistName, playlistUrl));
		urlBuilder.setNegativeButton(getString(R.string.btn_cancel), OkClickListener.INSTANCE);
		// Offer an AceStream URL when the engine is available
		if (AppState.aceStatus.equalsIgnoreCase("ok") && AppState.authorized) {
			urlBuilder.setNeutralButton(getString(R.string.btn_ace_url), new SelectSourceClickListener(this, playlistName, playlistUrl));
		}
		urlBuilder.setOnCancelListener(ResetFlagOnCancelListener.instance);
		final AlertDialog.Builder nameBuilder = new AlertDialog.Builder(this);
		nameBuilder.setTitle(getString(R.string.dialog_title_playlist_name));
		final EditText nameInput = new EditText(this);
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		if (playlistName.isEmpty()) {
			// The default name uses the row count, service rows included, so three rows give
			// playlist_3.
			nameInput.setText("playlist_" + AppState.channels.length());
		} else {
			nameInput.setText(playlistName);
		}
		nameBuilder.setView(nameInput);
		nameBuilder.setPositiveButton(getString(R.string.btn_ok), new PlaylistRenameClickListener(this, nameInput, urlBuilder));
		nameBuilder.setNegativeButton(getString(R.string.btn_cancel), CancelResetClickListener.instance);
		nameBuilder.setNeutralButton(getString(R.string.btn_from_file), new ChannelRenameClickListener(this, playlistUrl));
		nameBuilder.setOnCancelListener(ResetFlagCancelListener.instance);
		AppState.menuEnabled = false;
		nameBuilder.show();
	}

	public void restartApp() {
		AppUtils.logMessage(true, "App rebirth triggered, restarting...");
		saveSettings();
		Intent intent = new Intent(this, MainActivity.class);
		// This singleTask activity gets a new instance only in a cleared task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finishAffinity();
	}

	/**
	 * Password prompt without buttons. RemoteKeyUnlockListener reads key presses into inputView
	 * and runs onOk, and cancelling runs onCancel through DialogCancelRunnableListener. The views
	 * use the given context, and the key listener gets this activity.
	 */
	public void showInputDialog(Context context, String title, String message, final Runnable onOk, final Runnable onCancel) {
			AppState.menuEnabled = false;
			final TextView inputView = new TextView(context);
			inputView.setInputType(
					InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			inputView.setText("");
			inputView.setGravity(Gravity.CENTER);
			inputView.setTextSize(24);
			final AlertDialog dialog = new AlertDialog.Builder(context)
					.setTitle(title)
					.setView(inputView)
					.setOnCancelListener(new DialogCancelRunnableListener(onCancel))
					.setOnKeyListener(new RemoteKeyUnlockListener(this, inputView, onOk))
					.create();
			if (!message.isEmpty()) {
				dialog.setMessage(message);
			}
			dialog.show();
	}

	/**
	 * The adapter is refreshed on the UI thread only when the list view and its adapter exist.
	 */
	public final void updatePlaylistSelector() {
		boolean listExists = playlistView != null && playlistView.getAdapter() != null;
		if(listExists) {
		try {
			runOnUiThread(new MainAdapterRefreshRunnable(this));
		} catch (Exception ex) {
			ErrorLogger.logError(ex, new StringBuilder("Error updating playlist selector: "), true);
		}
		}
	}

	public boolean isBrowsingVisible() {
		return findViewById(R.id.browsingLayout).getVisibility() == View.VISIBLE;
	}

	/**
	 * Merges a cached JSON of category to channel array into processedChannels in place. For
	 * example, source {News:[a]} with cache {News:[a,b], Sport:[c]} gives News from uniqueItems of
	 * [a,a,b] and Sport [c]. On error it returns whichever of the two is non-empty, otherwise
	 * null.
	 */
	public final JSONObject joinChannelsWithCache(String cache, JSONObject processedChannels) {
		JSONObject cacheObj = null;
		JSONObject localResult = null;
		String category;
		JSONArray arrayCache = null;
		JSONArray arraySource = null;
		JSONObject subItem = null;
		try {
			AppUtils.logMessage(false, "Starting channels joining with cache...");
			AppUtils.logMessage(false, "Source length: " + (processedChannels != null ? processedChannels.length() : 0));
			// An empty cache skips merging, so the result is processedChannels as given.
			if(!cache.isEmpty()) {
				cacheObj = new JSONObject(cache);
			}
			if(cacheObj != null) {
				AppUtils.logMessage(false, "Cache length: " + cacheObj.length());
				JSONArray cachedCategories = cacheObj.names();
				if(cachedCategories != null) {
					int catsCount = cachedCategories.length();
					for(int i=0; i < catsCount; i++) {
						category = cachedCategories.getString(i);
						// Category already available in playlist
						if(processedChannels.has(category)) {
							arrayCache = cacheObj.getJSONArray(category);
							arraySource = processedChannels.getJSONArray(category);
							int arraySize = arrayCache.length();
							for(int j=0; j < arraySize; j++) {
								subItem = arrayCache.getJSONObject(j);
								arraySource.put(subItem);
							}
							arraySource = EpgLoader.toJsonArray(EpgLoader.uniqueItems(arraySource));
							// The key is removed and set again with the deduplicated array.
							processedChannels.remove(category);
						} else {
							arraySource = cacheObj.getJSONArray(category);
						}
						processedChannels.put(category, arraySource);
					}
				}
			}
			localResult = processedChannels;
			AppUtils.logMessage(false, "Result length: " + (localResult != null ? localResult.length() : 0));
		} catch (Exception ex) {
				ErrorLogger.logError(ex, new StringBuilder("Error joining channels: "), true);
				// Fallback
				if(processedChannels != null && processedChannels.length() > 0) {
					localResult = processedChannels;
				} else if(cacheObj != null && cacheObj.length() > 0) {
					localResult = cacheObj;
				} else {
					localResult = null;
				}
		}
		return localResult;
	}

	/**
	 * Returns the cached text stored under the hash of the lowercased URL, or an empty string when
	 * nothing is stored or reading fails.
	 */
	public String loadCumulativePlaylist(String url) {
		String result;
		if(prefs == null) {
			prefs = getSharedPreferences(getApplication().getPackageName(), MODE_PRIVATE);
		}
		String cumulativeKey = EpgLoader.hashKey(url.toLowerCase());
		try {
			AppUtils.logMessage(false, "Loading cumulative playlist cache...");
			result = prefs.getString(cumulativeKey, "");
			AppUtils.logMessage(false, "Loaded " + result.length());
		} catch (Exception ex) {
			ErrorLogger.logError(ex, new StringBuilder("Error loading cumulative playlist: "), true);
			result = "";
		}
		return result;
	}

	/**
	 * Reads everything saveSettings writes, plus the track parameters in last.tracks. Most
	 * settings keep their current AppState value when the key is missing, but host, port, password
	 * and attempts fall back to fixed defaults.
	 */
	public void loadPreferences() {
		prefs = getSharedPreferences(getApplication().getPackageName(), MODE_PRIVATE);
		String json = "";
		try {
			json = prefs.getString("pl_data", "");
			if (json == null || json.isEmpty()) {
				AppState.channels = new JSONArray();
				// Without saved playlists a single demo entry is created.
				AppState.channels.put(new JSONObject("{\"name\":\"test_playlist\",\"url\":\"https://demo.example/api/playlist/demo.m3u\"}"));
			} else {
				AppState.channels = new JSONArray(json);
			}
			cleanPlaylistData();
			String add_caption = getString(R.string.playlist_add);
			// After cleaning, an add row is appended, so the list always ends with one service
			// row.
			AppState.channels.put(new JSONObject("{\"name\":\"" + add_caption + "\",\"url\":\"\"}"));
			json = prefs.getString("url_override", "");
			if (json != null && !json.isEmpty()) {
				AppState.prefs = new JSONObject(json);
			} else {
				AppState.prefs = new JSONObject();
			}
			json = prefs.getString("frame_rates", "");
			if (json != null && !json.isEmpty()) {
				AppState.frameRates = new JSONObject(json);
			} else {
				AppState.frameRates = new JSONObject();
			}
			json = prefs.getString("found_channels", "");
			if (json != null && !json.isEmpty()) {
				AppState.foundChannels = new JSONArray(json);
			} else {
				AppState.foundChannels = new JSONArray();
			}

			//Then load AceStream links
			json = prefs.getString("ace_links", "");
			if (json != null && !json.isEmpty()) {
				AppState.favorites = new JSONArray(json);
			} else {
				AppState.favorites = new JSONArray();
			}
			//Then load web pages
			json = prefs.getString("web_pages", "");
			if (json != null && !json.isEmpty()) {
				AppState.webPages = new JSONArray(json);
			} else {
				AppState.webPages = new JSONArray();
			}
			//Then load radio stations
			json = prefs.getString("internet_radios", "");
			if (json != null && !json.isEmpty()) {
				AppState.backups = new JSONArray(json);
			} else {
				AppState.backups = new JSONArray();
			}
			//Then load AceStream results
			json = prefs.getString("ace_result", "");
			if (json != null && !json.isEmpty()) {
				AppState.aceResults = new JSONArray(json);
			}
			//Then load category renames
			json = prefs.getString("category_rename", "");
			if (json != null && !json.isEmpty()) {
				AppState.categoryRenames = new JSONObject(json);
			}
			//Then load channel renames
			json = prefs.getString("channel_rename", "");
			if (json != null && !json.isEmpty()) {
				AppState.channelRenames = new JSONObject(json);
			}
			//Then load category changes
			json = prefs.getString("category_change", "");
			if (json != null && !json.isEmpty()) {
				AppState.categoryChanges = new JSONObject(json);
			}

		} catch (Exception ex) {
			ErrorLogger.logError(ex, new StringBuilder("Playlist load error: "), true);
		}
		// Outside the try, so these values load even when the playlist JSON was unreadable.
		AppState.playlistUrl = prefs.getString("pl_default", "");
		AppState.engineHost = prefs.getString("acestream_host", "127.0.0.1");
		AppState.enginePort = prefs.getString("acestream_port", "6878");
		AppState.aceClientSearch = prefs.getBoolean("ace_client_search", AppState.aceClientSearch);
		try {
			String lastChannel = prefs.getString("last_channel", "");
			AppState.settingsJson = new JSONObject(lastChannel);
		} catch (Exception ex) {
			AppState.settingsJson = new JSONObject();
		}
		AppState.favoriteKeys = new HashSet<>();
		Set<String> favoriteSet = prefs.getStringSet("favorites", Collections.<String>emptySet());
		if (favoriteSet != null) {
			AppState.favoriteKeys.addAll(favoriteSet);
		}
		AppState.lockedTags = new HashSet<>();
		Set<String> locks = prefs.getStringSet("parent_lock", Collections.<String>emptySet());
		if (locks != null) {
			AppState.lockedTags.addAll(locks);
		}
		// firstRun only moves from true to the stored value, never back to true.
		if(AppState.firstRun) {
			AppState.firstRun = prefs.getBoolean("first_run", true);
		}
		// Load other flags
		AppState.bufferSizeMax = prefs.getInt("min_buffer", AppState.bufferSizeMax);
		AppState.bufferSize = prefs.getInt("max_buffer", AppState.bufferSize);
		AppState.readTimeoutMs = prefs.getInt("play_start_timeout", AppState.readTimeoutMs);
		AppState.connectTimeoutMs = prefs.getInt("stall_timeout", AppState.connectTimeoutMs);
		expiryDate = prefs.getString("expiry_date", "");
		AppState.menuEnabledDefault = prefs.getBoolean("must_reborn", false);
		AppState.invertButtons = prefs.getBoolean("invert_buttons", AppState.invertButtons);
		AppState.useSurface = prefs.getBoolean("use_surface", AppState.useSurface);
		AppState.surfaceTested = prefs.getBoolean("surface_tested", AppState.surfaceTested);
		AppState.usePartialMatch = prefs.getBoolean("use_partial_match", AppState.usePartialMatch);
		AppState.epgUrl = prefs.getString("default_epg_url", AppState.epgUrl);
		// The default mode depends on AppState.tunnelSupported at call time.
		AppState.streamMode = prefs.getString("sync_mode", AppState.tunnelSupported ? "tunnel" : "refresh");
		AppState.useHls = prefs.getBoolean("use_hls", AppState.useHls);
		AppState.transcodeAudio = prefs.getBoolean("transcode_audio", AppState.transcodeAudio);
		AppState.useFfmpeg = prefs.getBoolean("use_ffmpeg", AppState.useFfmpeg);
		AppState.forceDensity = prefs.getBoolean("force_density", AppState.forceDensity);
		AppState.forceMaxBitrate = prefs.getBoolean("force_max_bitrate", AppState.forceMaxBitrate);
		AppState.nextChannelOnError = prefs.getBoolean("next_channel_on_error", AppState.nextChannelOnError);
		AppState.showWebview = prefs.getBoolean("show_webview", AppState.showWebview);
		lastAutoBackupDate = prefs.getString("last_auto_backup", "");
		AppState.lastFrameRate = prefs.getFloat("last_frame_rate", AppState.lastFrameRate);
		AppState.fixedFrameRate = prefs.getFloat("use_frame_rate", AppState.fixedFrameRate);
		AppState.useOptimizedAceLoad = prefs.getBoolean("use_optimized_ace_load", AppState.useOptimizedAceLoad);
		AppState.sortBeforeRename = prefs.getBoolean("sort_before_rename", AppState.sortBeforeRename);
		// Last channel data
		AppState.lastVideoUrl = prefs.getString("last_video_url", AppState.lastVideoUrl);
		AppState.startWindow = prefs.getInt("start_window", AppState.startWindow);
		AppState.startPosition = prefs.getLong("start_position", AppState.startPosition);
		AppState.lastPlayerFrameRate = prefs.getFloat("last_player_framerate", AppState.lastPlayerFrameRate);
		AppState.transportMode = prefs.getString("transport_mode", AppState.transportMode);
		AppState.startDelayMs = prefs.getInt("read_timeout", AppState.startDelayMs);
		AppState.unlockPassword = prefs.getString("parent_pwd", "");
		AppState.unlockAttempts = prefs.getInt("unlock_attempts", 0);
		AppState.bufferKb = prefs.getInt("transport_cache", AppState.bufferKb);
		AppState.useOkhttpCache = prefs.getBoolean("use_okhttp_cache", AppState.useOkhttpCache);
		try {
			// Track parameters are a marshalled Parcel read back with the class's loader. A
			// missing file leaves trackSelector unchanged, and the parcel is recycled after
			// reading.
			byte[] bytes = AppUtils.readFileBytes(this, "last.tracks");
			if(bytes != null) {
				Parcel parcel = Parcel.obtain();
				parcel.unmarshall(bytes, 0, bytes.length);
				parcel.setDataPosition(0);
				AppState.trackSelector = (DefaultTrackSelector.Parameters) parcel.readValue(DefaultTrackSelector.Parameters.class.getClassLoader());
				parcel.recycle();
			}
		} catch (Exception ex) {
			ErrorLogger.logError(ex, new StringBuilder("Error reading last track parameters: "), true);
		}
	}

	/**
	 * A null channel is ignored. With an empty unlockPassword the adder goes through setUnlockPassword,
	 * otherwise it runs directly.
	 */
	public final void runWithParentLock(Channel channel) {
		if (channel != null) {
			ChannelLockTask adder = new ChannelLockTask(this, channel);
			// A previous unlock is forgotten before locking.
			AppState.unlocked = false;
			if (AppState.unlockPassword.isEmpty()) {
				setUnlockPassword(adder);
			} else {
				adder.run();
			}
		}
	}

    public final Timeline.Period player_listener = new Timeline.Period();

    public void showStatusToast() {
        String status = "";

        // Silent while the playlist dialog is up or when no favorites exist.
        if (playlistDialogShown || AppState.favoriteKeys.isEmpty()) return;

        if (AppState.playServicesStatus.equalsIgnoreCase("failed")) {
            status = getString(R.string.toast_play_services_failed);
            showToastText(status, true, true);
        } else if (!AppState.authorized) {
            // Not authorized: the sign-in reminder when token or id is missing, otherwise the
            // not-subscribed message.
            if (AppState.playlistName == null || AppState.channelName == null || AppState.playlistName.isEmpty() || AppState.channelName.isEmpty()) {
                status = getString(R.string.toast_sign_in_reminder);
            } else {
                status = getString(R.string.toast_not_subscribed);
            }
            showToastText(status, true, true);
        } else {
            // Messages starting with either of the two beta prefixes, compared in lowercase,
            // suppress the status toast.
            if (AppState.authMessage.toLowerCase().startsWith("beta version") ||
                    AppState.authMessage.toLowerCase().startsWith("бета-версия")) {
                return;
            } else if (AppState.pendingCount < 11) {
                // Under 4 days left: a long toast through the background path. 4 to 10 days: the
                // same text as a short background toast. 11 or more: the active-subscription
                // message.
                if (AppState.pendingCount < 4) {
                    status = getString(R.string.toast_days_left, AppState.pendingCount);
                    showToastText(status, true, false);
                    return;
                } else {
                    status = getString(R.string.toast_days_left, AppState.pendingCount);
                }
            } else {
                status = getString(R.string.toast_subscription_active);
            }
            showToastText(status, false, false);
        }
    }

    public final void showOpenLinkDialog(String url) { // Ссылка на медиа-поток
        AppState.menuEnabled = false;

        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this); // диалог

        alert.setTitle(getString(R.string.dialog_title_open_ace_link));

        final EditText input = new EditText(MainActivity.this); // Задание поля ввода строки
        input.setInputType(InputType.TYPE_CLASS_TEXT); // Набор текста
        alert.setView(input); // Присоединение поля ввода к диалогу

        // Кнопка и её обработка
        DialogInterface.OnClickListener infohashClickListener = new OpenAceLinkListener(MainActivity.this, url, input);
        // The negative button opens the input as an infohash and the positive button as an id.
        // Both listeners get the original url and the input field.
        alert.setNegativeButton(getString(R.string.btn_open_infohash), infohashClickListener);

        // Кнопка и её обработка
        DialogInterface.OnClickListener idClickListener = new AceLinkOpener(MainActivity.this, url, input);
        alert.setPositiveButton(getString(R.string.btn_open_id), idClickListener);

        DialogInterface.OnClickListener cancelClickListener = CancelResetDialogListener.instance;
        alert.setNeutralButton(getString(R.string.btn_cancel), cancelClickListener);

        DialogInterface.OnCancelListener cancelListener = CancelResetListener.INSTANCE;
        alert.setOnCancelListener(cancelListener);

        alert.show();

        // The text is set after show. An empty url leaves the field blank.
        if (!url.isEmpty()) {
            input.setText(url);
        }
    }

    public final void showNoChannelsToast() {
        showToastText(getString(R.string.toast_no_channels_selected), true, true);
        Intent intent = new Intent(MainActivity.this, GridActivity.class);
        // GridActivity's result comes back as REQUEST_PREF, which saves and reloads.
        startActivityForResult(intent, REQUEST_PREF);
    }

    public final void openPlaylist(String playlistUrl, boolean isLoadFavorites) {
        try {
            // An empty argument takes the URL from the selected playlist row. A missing selection
            // throws and is logged.
            String url = playlistUrl.isEmpty() ? ((JSONObject) playlistView.getSelectedItem()).getString("url") : playlistUrl;
            AppState.playlistUrl = url;
            if (AppState.playlistUrl.equalsIgnoreCase("acestream://*") && !AppState.authorized) {
                AppState.menuEnabled = false;
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                String message = getString(R.string.dialog_title_subscription_required);
                AlertDialog alert = dialogBuilder
                        .setTitle(message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.btn_yes, new ResetListsClickListener(MainActivity.this))
                        .setNegativeButton(R.string.btn_no, CancelClickListener.INSTANCE)
                        .setOnCancelListener(new PlaylistCancelListener(MainActivity.this))
                        .create();
                alert.show();
                Button btn;
                btn = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (btn != null) {
                    btn.requestFocus();
                }
            } else { // Показать прогресс загрузки и загрузить плейлист
                isPlayerActive = false;
                setProgressVisible(true, R.string.message_pb_loading_playlist);
                ChannelList.notifyChannelsChanged();
                if (ChannelList.channels != null)
                    ChannelList.channels.clear();
                if (ChannelList.recentChannels != null)
                    ChannelList.recentChannels.clear();
                AppState.selectedIndex = -1;
                AppState.settingsJson = null;
                // Clears the pending flag so refreshPlayback can schedule again.
                // ResetUrlOverridesTask runs after the browsing layout has faded.
                AppState.loadPlaylistPending = false;
                playlistDialogShown = false;
                showBrowsingLayout(false, new ResetUrlOverridesTask(MainActivity.this, isLoadFavorites));
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error opening playlist: "), true);
        }
    }

    public final void showOpenWebstreamDialog(String url) { // Окно диалога для ввода адреса потока
        AppState.menuEnabled = false;

        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this); // Диалог
        alert.setTitle(R.string.dialog_title_open_webstream);

        final EditText input = new EditText(MainActivity.this); // Поле ввода строки
        input.setInputType(InputType.TYPE_CLASS_TEXT); // Набор текста
        alert.setView(input); // Присоединение поля ввода к диалогу
        alert.setPositiveButton(R.string.btn_ok, new OpenWebpageVideoListener(MainActivity.this, url, input));

        alert.setNegativeButton(R.string.btn_cancel, CancelDialogClick.INSTANCE);

        alert.setOnCancelListener(ResetOnCancelListener.INSTANCE);

        alert.show();
        input.setText(url);
    }

    /**
     * For webpage channels the sniffer may report several URLs. started lets only the first one
     * build a player, until startChannel clears it.
     */
    public void startPlayback(final String url) {
        if (webpageLoader != null) // если существует
        {
            if (webpageLoader.started)
            {
                return;
            }
            webpageLoader.started = true;
        }
        player = AppUtils.createPlayer(MainActivity.this, player, url, playerView, playbackListener, true, false, false);
        AppUtils.logMessage(false,  "Resetting flags...");
        AppState.playbackStarted = false;
        startPlaybackWithRetry(player, playbackRetryScheduler, false);
    }

    /**
     * Plays the channel saved in AppState.settingsJson. Any missing key throws, which is logged,
     * and nothing starts.
     */
    public final void restoreLastChannel() {
        if (AppState.settingsJson == null) { // Если нет сохраненного канала
            return;
        }
        AppUtils.logMessage(false,  ErrorLogger.newMessage("Starting last channel restore: ").append(AppState.settingsJson.toString()).toString());
        AppState.playbackStarted = false;
        isPlayerActive = false;
        String lockFlag = "";
        try {
            lockFlag = AppState.settingsJson.getString("fav_tag"); // Получение метки родительского контроля

            // A locked saved channel asks for the password. RestoreChannelIfUnlockedTask retries
            // the restore after unlocking.
            if (AppState.lockedTags.contains(lockFlag) && !AppState.unlocked)
            {
                if (AppState.unlockAttempts < MAX_UNLOCK_ATTEMPTS) {
                    showInputDialog(MainActivity.this,
                            getString(R.string.dialog_title_enter_unlock_password),
                            "", new RestoreChannelIfUnlockedTask(MainActivity.this), null);
                } else {
                    showToast(R.string.toast_reset_to_unlock, true, true);

                }
                return;
            }
            AppState.scrollPos = AppState.settingsJson.getInt("index"); // Получение номера канала в текущем журнале
            String url = AppState.settingsJson.getString("url"); // Получение URL канала
            String name = AppState.settingsJson.getString("name"); // Получение названия канала
            AppUtils.logMessage(false,  "Raw url: " + url);
            url = AppUtils.toStreamUrl(url, AppState.useHls);

            AppUtils.logMessage(false, "\nPlay Last Channel: loading " + name + "...");
            updateDebugInfo();

            setBufferingVisible(true, getString(R.string.message_pb_loading, name));
            AppUtils.logMessage(false,  "Parsing last channel URI from Url string..." + url);
            AppUtils.logMessage(false,  "Initializing player for last channel start...");
            player = AppUtils.createPlayer(MainActivity.this, player, url, playerView, playbackListener, true, false, false);
            AppUtils.logMessage(false,  "Starting last channel playback...");
            startPlaybackWithRetry(player, playbackRetryScheduler, false);
        } catch (Exception err) {
            ErrorLogger.logError(err, ErrorLogger.newMessage("Error restoring last channel: "), true);
        }
    }

    public void savePlaylistCache(String url, String localUrl) {
        if (prefs == null)
            prefs = MainActivity.this.getSharedPreferences(MainActivity.this.getApplication().getPackageName(), MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        // Key is the hash of the lowercased URL. commit below writes synchronously.
        String key = EpgLoader.hashKey(url.toLowerCase());
        try {
            AppUtils.logMessage(false,  "Saving cumulative playlist cache: " + localUrl.length());
            editor.putString(key, localUrl); // Сохранение данных плейлиста в настройках
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error saving cumulative playlist: "), true);
        }
        editor.commit();
    }

    public void saveSettings() {
        // prefs must already be set, which loadPreferences does. commit at the end writes on the
        // calling thread.
        SharedPreferences.Editor editor = prefs.edit(); // Получение редактора настроек

        if (AppState.scrollPos >= 0) // Если позиция списка больше или равна нулю
        {
            if (ChannelList.channels != null) {
                // The last channel is refreshed from the list. A scrollPos past the end resets to
                // 0 with empty saved data.
                if (AppState.scrollPos < ChannelList.channels.size()) {
                    saveLastChannel(ChannelList.channels.get(AppState.scrollPos));
                } else {
                    AppState.settingsJson = new JSONObject();
                    AppState.scrollPos = 0;
                }
            }
            if (AppState.settingsJson != null) // Если данные последнего канала не нулевые
            {
                editor.putString("last_channel", AppState.settingsJson.toString()); // Сохранение данных последнего канала в настройках
            }
        }
        if (AppState.favoriteKeys != null) {
            editor.putStringSet("favorites", AppState.favoriteKeys); // Сохранение данных избранного в настройках
        }
        if (AppState.lockedTags != null) {
            editor.putStringSet("parent_lock", AppState.lockedTags);
        }
        if (AppState.channels != null) {
            // Service rows are stripped before saving, so the add row is never persisted.
            // AppState.channels stays without it after the call.
            cleanPlaylistData();
            editor.putString("pl_data", AppState.channels.toString()); // Сохранение данных плейлиста в настройках
        }
        if (AppState.frameRates != null) {
            editor.putString("frame_rates", AppState.frameRates.toString());
        }

        if (AppState.prefs != null) {
            editor.putString("url_override", AppState.prefs.toString());
        }
        if (AppState.foundChannels != null) {
            editor.putString("found_channels", AppState.foundChannels.toString());
        }
        if (AppState.aceResults != null) {
            editor.putString("ace_result", AppState.aceResults.toString());
        }
        if (AppState.favorites != null) {
            editor.putString("ace_links", AppState.favorites.toString()); // Сохранение данных каналов AceStream в настройках
        }
        if (AppState.webPages != null) {
            editor.putString("web_pages", AppState.webPages.toString()); // Сохранение данных вебстраниц в настройках
        }
        if (AppState.backups != null) {
            editor.putString("internet_radios", AppState.backups.toString()); // Сохранение данных радиостанций в настройках
        }
        if (AppState.categoryRenames != null) {
            editor.putString("category_rename", AppState.categoryRenames.toString());
        }
        if (AppState.channelRenames != null) {
            editor.putString("channel_rename", AppState.channelRenames.toString());
        }
        if (AppState.categoryChanges != null) {
            editor.putString("category_change", AppState.categoryChanges.toString());
        }
        // An empty default URL is not written, so an older stored value stays in the file.
        if (!AppState.playlistUrl.isEmpty()) {
            editor.putString("pl_default", AppState.playlistUrl);
        }

        editor.putString("acestream_host", AppState.engineHost);
        editor.putString("acestream_port", AppState.enginePort);
        editor.putBoolean("ace_client_search", AppState.aceClientSearch);
        editor.putBoolean("first_run", AppState.firstRun);
        editor.putInt("min_buffer", AppState.bufferSizeMax);
        editor.putInt("max_buffer", AppState.bufferSize);
        editor.putInt("play_start_timeout", AppState.readTimeoutMs);
        editor.putInt("stall_timeout", AppState.connectTimeoutMs);
        editor.putString("expiry_date", expiryDate);
        editor.putBoolean("must_reborn", AppState.menuEnabledDefault);
        editor.putBoolean("invert_buttons", AppState.invertButtons);
        editor.putBoolean("use_surface", AppState.useSurface);
        editor.putBoolean("surface_tested", AppState.surfaceTested);
        editor.putBoolean("use_partial_match", AppState.usePartialMatch);
        editor.putString("default_epg_url", AppState.epgUrl);
        editor.putString("sync_mode", AppState.streamMode);
        editor.putBoolean("use_hls", AppState.useHls);
        editor.putBoolean("transcode_audio", AppState.transcodeAudio);
        editor.putBoolean("use_ffmpeg", AppState.useFfmpeg);
        editor.putBoolean("force_density", AppState.forceDensity);
        editor.putBoolean("force_max_bitrate", AppState.forceMaxBitrate);
        editor.putBoolean("next_channel_on_error", AppState.nextChannelOnError);
        editor.putBoolean("use_optimized_ace_load", AppState.useOptimizedAceLoad);
        editor.putBoolean("sort_before_rename", AppState.sortBeforeRename);
        editor.putBoolean("show_webview", AppState.showWebview);
        editor.putString("last_auto_backup", lastAutoBackupDate);
        // The last frame rate is stored when positive, otherwise the volume. With lastFrameRate 0 and
        // volume 1.5, 1.5 is saved under "last_frame_rate".
        float fps = AppState.lastFrameRate;
        fps = fps > 0? fps: AppState.volume;
        editor.putFloat("last_frame_rate", fps);
        editor.putFloat("use_frame_rate", AppState.fixedFrameRate);
        editor.putString("last_video_url", AppState.lastVideoUrl);
        editor.putInt("start_window", AppState.startWindow);
        editor.putLong("start_position", AppState.startPosition);
        editor.putFloat("last_player_framerate", AppState.lastPlayerFrameRate);
        editor.putString("transport_mode", AppState.transportMode);
        editor.putInt("read_timeout", AppState.startDelayMs);
        editor.putString("parent_pwd", AppState.unlockPassword);
        editor.putInt("unlock_attempts", AppState.unlockAttempts);
        editor.putInt("transport_cache", AppState.bufferKb);
        editor.putBoolean("use_okhttp_cache", AppState.useOkhttpCache);

        editor.commit(); // Сохранение новых данных настроек

    }

    /**
     * Reads force_density directly from the file, because onStart calls this before
     * loadPreferences. When set, density and scaledDensity become 2.0.
     */
    public final void applyDisplayDensity()
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (displayMetrics != null) {
            AppUtils.logMessage(false,  ErrorLogger.newMessage("Orignal density: ").append(displayMetrics.density).toString());
            AppUtils.logMessage(false,  "Orignal scaled density: " + displayMetrics.scaledDensity);
            SharedPreferences settings = MainActivity.this.getSharedPreferences(MainActivity.this.getApplication().getPackageName(), MODE_PRIVATE);
            AppState.forceDensity = settings.getBoolean("force_density", AppState.forceDensity);
            if (AppState.forceDensity) {
                getResources().getDisplayMetrics().density = 2f;
                getResources().getDisplayMetrics().scaledDensity = 2f;
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. A denial leaves pendingAction without running it.
        if (requestCode == 101 && permissions.length > 0) {
            if (grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                if (pendingAction != null)
                    runOnUiThread(pendingAction);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Both gates are reset on every stop. Then the app either stays alive in background mode or
        // arms the 2-minute shutdown timer.
        ToastVisibility.toastPending = true;
        channelGate.cancelTask();
        backgroundGate.cancelTask();
        if (AppState.backgroundMode) {
            AppUtils.stopTicker();
        } else {
            AppUtils.restartTicker();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // While the menu is enabled, losing focus closes system dialogs and pulls focus back.
        // Every dialog here first sets AppState.menuEnabled to false so that its own window taking
        // focus does not trigger this.
        if (AppState.menuEnabled && !hasFocus) {
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).moveTaskToFront(getTaskId(), 0);
        }
    }

    public void setUnlockPassword(Runnable runnable) {
        // The old password is cleared, then handed to PasswordReentryTask and PasswordRestoreTask.
        // The restore task is also the cancel action.
        String oldPassword = AppState.unlockPassword;
        AppState.unlockPassword = "";
        AppState.unlocked = false;
        PasswordRestoreTask restoreTask = new PasswordRestoreTask(this, oldPassword);
        showInputDialog(this, getString(R.string.dialog_title_set_unlock_password),
                getString(R.string.dialog_message_set_unlock_pwd), new PasswordReentryTask(this, runnable, oldPassword, restoreTask), restoreTask);
    }

    /**
     * Fades the browsing layout in or out over 300 ms, and runnable runs at the end through
     * FocusAndShowTask or ViewHideTask. Showing is refused during a load and turns into the
     * playlist dialog when no channels exist.
     */
    public void showBrowsingLayout(boolean show, Runnable runnable) {
        if (AppState.loadPlaylistPending && show) {
            showToast(R.string.toast_channels_loading, false, true);
            return;
        }
        if (show) {
            findViewById(R.id.epgInfo).setVisibility(View.GONE);
            epgLayout.setVisibility(View.GONE);
            List<Channel> channels = ChannelList.channels;
            if (channels == null) {
                showPlaylistDialog(getString(R.string.toast_please_select_playlist), false);
                return;
            }
            if (channels.size() == 0) {
                showPlaylistDialog(getString(R.string.toast_please_select_playlist), false);
                return;
            }
        }
        View view = findViewById(R.id.browsingLayout);
        FrameLayout layout = splashView;
        // The splash is hidden on any call once it is still visible.
        if (layout != null && layout.getVisibility() != View.GONE) {
            splashView.setVisibility(View.GONE);
        }
        ViewPropertyAnimator animator;
        Runnable endAction;
        if (show) {
            mainFragment.requireView().requestFocus();
            view.setAlpha(0.0F);
            animator = view.animate().alpha(1.0F).setDuration(300L).withStartAction(new ViewShowRunnable(view));
            endAction = new FocusAndShowTask(this, view, runnable);
        } else {
            animator = view.animate().alpha(0.0F).setDuration(300L);
            endAction = new ViewHideTask(view, runnable);
        }
        animator.withEndAction(endAction);
    }

    public final void editAcePlaylist(String name, String url) {
        try {
            addPlaylist(name.isEmpty() ? "AceStream Network" : name, "acestream://*", url.isEmpty(), url.equalsIgnoreCase("acestream://*"));
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error editing playlist: "), true);
        }
    }

    public void setProgressVisible(boolean visible, int resId) {
        ProgressBar bar = this.loadingBar;
        if (bar != null && loadingTextView != null) {
            if (visible) {
                bar.setVisibility(View.VISIBLE);
                loadingTextView.setText(resId);
            } else {
                bar.setVisibility(View.GONE);
            }
            // The label follows the bar's visibility. Hiding also hides a visible splash.
            loadingTextView.setVisibility(this.loadingBar.getVisibility());
        }
        FrameLayout layout = splashView;
        if (layout != null && !visible && layout.getVisibility() != View.GONE) {
            splashView.setVisibility(View.GONE);
        }
    }

    // Adds the "restore" and "add" service entries to the playlist list
    public final void addPlaylistSystemEntries() {
        try {
            cleanPlaylistData();
            // The restore row is added only while no default playlist is set, and the add row
            // always comes last.
            if (AppState.playlistUrl.isEmpty()) {
                AppState.channels.put(new JSONObject("{\"name\":\"" + getString(R.string.playlist_restore)
                        + "\",\"url\":\"\"}"));
            }
            AppState.channels.put(new JSONObject("{\"name\":\"" + getString(R.string.playlist_add) + "\",\"url\":\"\"}"));
            updatePlaylistSelector();
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error adding playlist system entries: "), true);
        }
    }

    public void setBufferingVisible(boolean visible, String message) {
        ProgressBar bar = this.loadingBar;
        if (bar != null && loadingTextView != null) {
            if (visible) {
                bar.setVisibility(View.VISIBLE);
                // The empty literal selects the generic buffering text.
                if (message == "") {
                    loadingTextView.setText(getString(R.string.message_pb_buffering));
                } else {
                    loadingTextView.setText(message);
                }
            } else {
                bar.setVisibility(View.GONE);
            }
            loadingTextView.setVisibility(this.loadingBar.getVisibility());
        }
        FrameLayout layout = splashView;
        if (layout != null && !visible && layout.getVisibility() != View.GONE) {
            splashView.setVisibility(View.GONE);
        }
    }

    public final void saveBackup(boolean auto, boolean force, Runnable runnable) {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        if (auto) {
            AppUtils.logMessage(false, "Auto-backup requested, checking last try...");
        }
        // Only one auto-backup per day unless forced
        if (auto && lastAutoBackupDate.equalsIgnoreCase(today) && !force) {
            AppUtils.logMessage(false, ErrorLogger.newMessage("Auto backup on ").append(lastAutoBackupDate).append(" already done, aborting").toString());
            return;
        }
        String message;
        if (!auto) {
            setBufferingVisible(true, getString(R.string.message_pb_backup_saving));
            message = "Saving backup...";
        } else {
            message = "Saving auto-backup...";
        }
        AppUtils.logMessage(false, message);
        // Both kinds run BackupSaveRunnable on backgroundGate with today's date. Only manual
        // backups show the indicator.
        backgroundGate.scheduleTask(new BackupSaveRunnable(this, auto, today, null));
    }

    /**
     * playlistDialogShown becomes true only if the activity is alive, which also silences
     * showStatusToast. The dialog is created here and shown from a task on the UI thread.
     */
    public void showPlaylistDialog(String message, boolean highlightSelected) {
        setBufferingVisible(false, "");
        // Splash and buffering are hidden before the dialog appears.
        splashView.setVisibility(View.GONE);
        addPlaylistSystemEntries();
        if (AppUtils.isActivityAlive(this)) {
            playlistDialogShown = true;
            dialog = new AlertDialog.Builder(this, R.style.WrapContentDialog).create();
            runOnUiThread(new PlaylistDialogTask(this, highlightSelected, message));
        }
    }
    public SystemDialogWatcher dialogWatcher = null;
    public String pendingMessage;
    public int previousIndex = 0;
    public final DelayedTaskScheduler callbacksC = new DelayedTaskScheduler();

    /**
     * On error this restarts secondaryPlayer, not player.
     */
    public class PipListener implements Player.Listener {
        public final MainActivity activity = MainActivity.this;

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (isPlaying) {
                pipView.setVisibility(View.VISIBLE);
                // Set whenever playback starts, even when the surface is already tested.
                pipStarted = true;

                // Until the surface has been tested, the user is asked whether PiP shows.
                // ResumeConfirmListener and RestartCancelListener handle the answer.
                if (!AppState.surfaceTested) {
                    AlertDialog dialog;
                    dialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(getString(R.string.dialog_title_is_pip_showing))
                            .setPositiveButton(R.string.btn_yes, new ResumeConfirmListener(PipListener.this))
                            .setNegativeButton(R.string.btn_no, CancelClickListener.INSTANCE)
                            .setOnCancelListener(new RestartCancelListener(PipListener.this)).create();

                    AppState.menuEnabled = false;
                    dialog.show();
                    Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (positiveButton != null) {
                        positiveButton.requestFocus();
                    }
                }
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Clears the item only for behind-live-window errors.
            restartPlayer(secondaryPlayer, isBehindLiveWindow(MainActivity.this, error));
        }
    }

    public class MainPlaybackListener implements Player.Listener {

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (isPlaying) {
                if ((radioPlayer != null) &&
                        (radioPlayer.isPlaying())) {
                    // While the radio plays, the video stays muted.
                    if (player != null) {
                        player.setVolume(0.0f);
                    }
                }

                // handle AceStream sockets
                if (!AppState.aceStatus.equalsIgnoreCase("ok")) {
                    // A first playback from the engine host and port sets the status to ok without
                    // the version check. A missing item throws and is logged.
                    try {
                        Uri uri = player.getCurrentMediaItem().playbackProperties.uri;
                        String host = uri.getHost() + "";
                        String port = uri.getPort() + "";
                        if (host.equalsIgnoreCase(AppState.engineHost) &&
                                port.equalsIgnoreCase(AppState.enginePort)) {
                            engineCheckDone = true;
                            AppState.aceStatus = "ok";
                            AppUtils.logMessage(false, "AceStream engine started playback, status ok");
                        }
                    } catch (Exception e) {
                        AppUtils.logMessage(false, e.toString());
                    }
                }

                // Runs once per playback start; onPlayerError() clears the flag again after a started playback
                // fails.
                if (!AppState.playbackStarted) {
                    AppState.playbackStarted = true;
                    String play = "Prepared! Playing Url: ";
                    AppUtils.logMessage(false, play);
                    isPlayerActive = true;
                    if (ChannelList.channels != null) mainFragment.scheduleRefresh(AppState.scrollPos, false, false);

                    if (webpageLoader != null) {
                        webpageLoader.scheduleDelayedCheck();
                    }

                    if ((ChannelList.channels != null) &&
                            (AppState.scrollPos >= 0) && (AppState.scrollPos < ChannelList.channels.size())) {
                        Channel channel = ChannelList.channels.get(AppState.scrollPos);
                        // Clears the failed-start flag that onPlayerError set.
                        channel.selected = false;

                        String favTag = channel.favTag;

                        if ((AppState.frameRates != null) && (AppState.frameRates.has(favTag))) {
                            try {
                                AppState.lastFrameRate = (float) AppState.frameRates.getDouble(favTag);
                                play = "Frame rate " + AppState.lastFrameRate + " found for " + favTag;
                                AppUtils.logMessage(false, play);
                                EpgLoader.applyDisplayMode(MainActivity.this);
                                // A stored rate is applied at once and then measured again.
                                // measureFrameRate resets lastFrameRate to 0 before measuring.
                                measureFrameRate(MainActivity.this, player, favTag, true);
                            } catch (Exception e) {
                                ErrorLogger.logError(e,
                                        ErrorLogger.newMessage("Error setting frame rate from FrameRates: "), true);
                                measureFrameRate(MainActivity.this, player, favTag, false);
                            }
                        } else {
                            measureFrameRate(MainActivity.this, player, favTag, false);
                        }
                    } else if (AppState.volume <= 0.0f) {
                        measureFrameRate(MainActivity.this, player, "", false);
                    }

                    // After the ace-link or webpage entry plays, an unknown original URL offers to
                    // save it. A known one has its stored URL updated and the matching list
                    // channel replayed.
                    if (AppState.scrollPos == ChannelList.findAceLinkIndex()) {
                        Channel channel = ChannelList.channels.get(AppState.scrollPos);
                        String template = channel.originalVideoUrl;
                        int i = EpgLoader.indexOfJsonKey(AppState.favorites, "url", template);

                        if (i < 0) {
                            showAddFavoriteDialog(MainActivity.this, AppState.favorites);
                        } else {
                            try {
                                String url = ChannelList.channels.get(AppState.scrollPos).videoUrl;
                                AppState.favorites.getJSONObject(i).put("url", url);
                                i = ChannelList.indexOfVideoUrl(template);
                                channel = ChannelList.channels.get(i);
                                channel.videoUrl = url;
                                playChannel(i);
                                saveSettings();
                                showToast(R.string.toast_saved_changes, true, false);
                            } catch (Exception e) {
                                play = "Error setting Ace Link url after edit: ";
                                play += e.toString();
                                AppUtils.logMessage(true, play);
                            }
                        }
                    } else if (AppState.scrollPos == ChannelList.findWebpageVideoIndex()) {
                        Channel channel = ChannelList.channels.get(AppState.scrollPos);
                        String template = channel.originalVideoUrl;
                        int i = EpgLoader.indexOfJsonKey(AppState.webPages, "url", template);

                        if (i < 0) {
                            showAddFavoriteDialog(MainActivity.this, AppState.webPages);
                        } else {
                            try {
                                String url = ChannelList.channels.get(AppState.scrollPos).videoUrl;
                                AppState.webPages.getJSONObject(i).put("url", url);
                                i = ChannelList.indexOfVideoUrl(template);
                                channel = ChannelList.channels.get(i);
                                channel.videoUrl = url;
                                playChannel(i);
                                saveSettings();
                                showToast(R.string.toast_saved_changes, true, false);
                            } catch (Exception e) {
                                play = "Error setting Web Page url after edit: ";
                                play += e.toString();
                                AppUtils.logMessage(true, play);
                            }
                        }
                    }
                }

                // Buffering text is hidden on every transition to playing.
                setBufferingVisible(false, "");
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            String playerError;
            if (ChannelList.channels != null) {
                if ((AppState.scrollPos >= 0) && (AppState.scrollPos <= (ChannelList.channels.size() - 1))) {
                    // Ignored without a list, with scrollPos out of range, or while
                    // errorRecoveryPaused.
                    if (!AppState.errorRecoveryPaused) {
                        isPlayerActive = false;
                        playerError = "Got error, restarting everything...\nError: ";
                        playerError = ErrorLogger.newMessage(playerError).append(error.toString()).toString();
                        AppUtils.logMessage(false, playerError);
                        Channel channel = ChannelList.channels.get(AppState.scrollPos);
                        JSONObject rootJson = AppState.rootJson;

                        if (rootJson.has(channel.videoUrl)) {
                            // A resolved page URL that failed is forgotten, so the page is
                            // resolved again.
                            rootJson.remove(channel.videoUrl);
                        }

                        if ((!AppState.playbackStarted) && (AppState.nextChannelOnError)) {
                            channel.selected = true;
                            playerError = "Not playing, switching to another channel...";
                            AppUtils.logMessage(false, playerError);
                            // Moves to the next non-radio position and wraps to 0 at the end. With
                            // 10 channels at index 9 the next is 0.
                            if (AppState.scrollPos < (ChannelList.channels.size() - 1)) {
                                AppState.scrollPos = adjustRadioIndex(AppState.scrollPos + 1);
                            } else {
                                AppState.scrollPos = 0;
                            }
                            startChannel(AppState.scrollPos);
                        } else {
                            playerError = "Was playing, restarting same channel playback...";
                            AppUtils.logMessage(false, playerError);
                            // A playback that had started is marked not started and the player is
                            // restarted; one that never started with auto-switch off is replayed at
                            // once.
                            if (AppState.playbackStarted) {
                                AppState.playbackStarted = false;
                                restartPlayer(player, isBehindLiveWindow(MainActivity.this, error));
                            } else {
                                startChannel(AppState.scrollPos);
                            }
                        }
                        retryCount += 1;
                        updateDebugInfo();
                    }
                }
            }
        }
    }

    /**
     * Marks radio as started, which enables its stall check. On errors the radio is reset in
     * place.
     */
    public class RadioPlayerListener implements Player.Listener {

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            if (isPlaying) {
                radioStarted = true;
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            resetAltPlayer();
        }
    }
}
