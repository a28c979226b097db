package org.galletor.ace;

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

import b.l.b.p;
import c.e.a.a.b2;
import c.e.a.a.d2;
import c.e.a.a.k0;
import c.e.a.a.r0;
import c.e.a.a.w2.m0;
import c.e.a.a.z0;
import c.e.a.b.a.a.d.c.i_2;
import c.e.a.b.a.a.d.h_2;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import app.core.ResetFlagCancelListenerC;
import app.core.AceLinkNameDialogListener;
import app.core.Channel;
import app.core.AddRadioPlaylistTask;
import app.core.ChannelList;
import app.core.DelayedTaskScheduler;
import app.core.Settings;
import app.core.ChannelListLoader2;
import app.core.StringToastRunnable;
import app.core.QrCodeEncoder;
import app.core.ResIdToastRunnable;
import app.core.PlayerUtils;
import app.core.FrameRateListener;
import app.core.ResetSelectionClickListener;
import app.core.EpgManager;
import app.core.Marker;
import app.core.ItemRemover;
import app.core.EpgDetailFragment;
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

public class MainActivity extends p implements PopupMenu.OnMenuItemClickListener, Marker {

    // Holds the toast currently shown and whether toasts are suppressed
    public static class ToastVisibility {
        public static Toast currentToast;
        public static boolean pending;

        /**
         * Any exception while inspecting the toast view counts as not visible.
         */
        public static boolean isToastVisible() {
            try {
                return currentToast != null
                        && currentToast.getView() != null
                        && PlayerUtils.isActivityAlive(currentToast.getView().getContext())
                        && currentToast.getView().getWindowVisibility() == View.VISIBLE;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    public static final CookieManager cookieManager = new CookieManager();
    public TextView channelNameView;
    public TextView titleView;
    public boolean dialogShown;
    public TextView clockView;
    public LinearLayout epgLayout;
    public ProgressBar epgProgress;
    public TextView emptyText;
    public TextView loadingTextView;
    public ListView channelList;
    public ListView groupList;
    public ListView radioList;
    public JSONArray channelArray;
    public LinearLayout controlsLayout;
    public FrameLayout playerContainer;
    public MainFragment mainFragment;
    public EpgDetailFragment authState;
    public WebStreamSniffer playbackController;
    public c.e.a.b.a.a.d.a_2 epgLoader;
    public b2 player;
    public b2 secondaryPlayer;
    public b2 radioPlayer;
    public MainPlaybackListener playbackListener;
    public ReloadListener pendingDialogHandler;
    public PipListener authRequestHandler;
    public EpgManager adapterHolder;
    public c.a.c.p requestQueue;
    public ProgressBar loadingBar;
    public String expiryDate;
    public TextView epgProgramView;
    public String lastAutoBackupDate;
    public TextView epgChannelNameView;
    public ScreenOffService screenOffService;
    public TextView debugView;
    public String lastUrl = "";
    public String lastTitle = "";
    public int scrollPos = 0;
    public PlayerView playerView = null;
    public View pipView = null;
    public boolean favoritesOnly = false;
    public boolean blocked = false;
    public boolean epgVisible = false;
    public AlertDialog dialog = null;
    public int selectedIndex = 0;
    public SharedPreferences prefs = null;
    public boolean isPlayerActive = false;
    public final DelayedTaskScheduler channelGate = new DelayedTaskScheduler();
    public int retryCount = 0;
    public int lastIndex = 0;
    public SystemDialogWatcher menuState = null;
    public long lastChannelTimeMs = -1L;
    public long lastPlayTime = -1L;
    public long lastRadioPosition = -1L;
    public boolean busy = false;
    public boolean pendingReady = false;
    public final DelayedTaskScheduler epgScheduler = new DelayedTaskScheduler();
    public final DelayedTaskScheduler overlayScheduler = new DelayedTaskScheduler();
    public final DelayedTaskScheduler callbacksB = new DelayedTaskScheduler();
    /**
     * Stall watchdog. A player counts as alive only while r() is true and its window-relative
     * position has moved since the last tick. Otherwise a recovery step runs.
     */
    public final Runnable stallCheckTask = new Runnable() {
        @Override
        public void run() {
            updateDebugInfo();
            if (controlsLayout.isShown()) {
                ((TextView) findViewById(R.id.tvDebug)).setText(PlayerUtils.logBuffer);
            }
            if (isPlayerActive) {
                // Checks run only when flagL is set or the player is playing, and never while
                // flagM is set.
                if (player != null && (Settings.flagL || player.r()) && !Settings.flagM) {
                    long newPos = getAbsolutePosition(player);
                    if (player.r() && newPos != lastChannelTimeMs) {
                        // Still playing, do nothing
                        lastChannelTimeMs = newPos;
                        channelIndex = 0;
                    } else {
                        PlayerUtils.logMessage(false, "Stall detected, restarting stream!");
                        lastIndex++;
                        lastChannelTimeMs = -1L;
                        // Main-player escalation on consecutive stalls: the first restart passes
                        // false, the second passes true, and the third replays the channel at
                        // Settings.scrollPos. Any healthy tick resets the count to 0.
                        if (channelIndex < 2) {
                            restartPlayer(player, channelIndex > 0);
                            channelIndex++;
                        } else {
                            channelIndex = 0;
                            playChannel2(Settings.scrollPos);
                        }
                    }
                    // check if pip is playing
                    if (secondaryPlayer != null && pipView.isShown() && busy) {
                        long newPos2 = getAbsolutePosition(secondaryPlayer);
                        if (secondaryPlayer.r() && newPos2 != lastPlayTime) {
                            // Still playing, do nothing
                            lastPlayTime = newPos2;
                            pendingChannel = 0;
                        } else {
                            PlayerUtils.logMessage(false, "PIP Stall detected, restarting stream!");
                            lastIndex++;
                            lastPlayTime = -1L;
                            restartPlayer(secondaryPlayer, pendingChannel > 0);
                            // The PIP player has no replay step. Its restart flag alternates
                            // false, true, false, ... on each consecutive stall.
                            if (pendingChannel == 0) {
                                pendingChannel++;
                            } else {
                                pendingChannel = 0;
                            }
                        }
                    }
                    // Check the radio player only while the main player is muted
                    if (radioPlayer != null && player.G == 0.0F && pendingReady) {
                        long newRadioPos = getAbsolutePosition(radioPlayer);
                        if (radioPlayer.r() && newRadioPos != lastRadioPosition) {
                            // Still playing, do nothing
                            lastRadioPosition = newRadioPos;
                        } else {
                            PlayerUtils.logMessage(false, "Radio stall detected, restarting stream!");
                            lastRadioPosition = -1L;
                            restartRadio();
                        }
                    }
                }
            }
            // repeat all checks after the configured delay
            callbacksB.scheduleDelayed(MainActivity.this, this, Settings.connectTimeoutMs);
        }
    };
    public final d2.b_2 playerListener = new d2.b_2();
    public int channelIndex = 0;
    public int pendingChannel = 0;
    public Runnable pendingTask = null;
    public final DelayedTaskScheduler hideScheduler = new DelayedTaskScheduler();
    public boolean serviceBound = false;
    /**
     * serviceBound is true only between connect and disconnect. The service gets a back-reference
     * to this activity.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ScreenOffService.LocalBinder localBinder = (ScreenOffService.LocalBinder) binder;
            ScreenOffService service = screenOffService = localBinder.getService();
            serviceBound = true;
            service.activity = MainActivity.this;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    public final DelayedTaskScheduler signInScheduler = new DelayedTaskScheduler();

    static {
        // Applies to the shared static manager for every instance of this activity.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    }

    public static void measureFrameRate(MainActivity a, b2 s, String name,
                                        boolean isReMeasured) {
        // Reset first, so a null player or a pending measurement never leaves an old rate in
        // place.
        Settings.zoomLevel = 0.0F;
        if (s != null) {
            z0 format = s.t_2;
            // A known positive frame rate is used at once. Only otherwise is a listener attached
            // to measure it.
            if (format != null && format.u > 0.0F) {
                Settings.zoomLevel = format.u;
                c.e.a.c.a_2.J0(a);
                return;
            }
            PlayerUtils.logMessage(
                    false, "Starting frame rate " + (isReMeasured ? "re-" : "") + "measurement for " + name + "...");
            s.e0(new FrameRateListener(a, s, isReMeasured, name));
        }
    }

    public static void showAddFavoriteDialog(MainActivity a, JSONArray channelArray) {
        // Without the flag, nothing is shown and the menu state is left as is.
        if (Settings.flagD0b) // only when authorized
        {
            final AlertDialog nameDialog = new AlertDialog.Builder(a).setTitle(
                    a.getString(R.string.dialog_title_add_to_found_in_ace))
                    .setPositiveButton(
                            R.string.btn_yes, new AceLinkNameDialogListener(a, channelArray))
                    .setNegativeButton(R.string.btn_no, ResetSelectionClickListener.INSTANCE)
                    .setOnCancelListener(ResetFlagCancelListenerC.INSTANCE)
                    .create();
            // give the positive button focus
            Settings.menuEnabled = false;
            nameDialog.show();
            // AlertDialog buttons exist only after show(), so the focus request must follow it.
            final Button button = nameDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.requestFocus();
            }
        }
    }

    public static boolean hasNetworkError(MainActivity a, r0 error) {
        // If it is a source error, search the exception chain for a network exception.
        if (error.c_4 != 0) {
            return false;
        }
        // Walks the whole cause chain, so a network exception wrapped at any depth is found.
        for (Throwable cause = error.d(); cause != null; cause = cause.getCause()) {
            if (cause instanceof c.e.a.a.r2.n) {
                return true;
            }
        }
        return false;
    }

    public final void updateDebugInfo() {
        if (player == null) {
            return;
        }
        // Statistics are built only while the controls are shown.
        if (controlsLayout.isShown()) {
            int per = 100;
            long epos = player.X(), eend = player.J();
            // If either value equals this sentinel, the percentage shows 0. With eend 0 it stays
            // at 100. Example: epos 30, eend 120 gives 25, clamped to 0..100.
            if (epos != -9223372036854775807L && eend != -9223372036854775807L) {
                if (eend != 0L) {
                    per = m0.i((int) (epos * 100L / eend), 0, 100);
                }
            } else {
                per = 0;
            }
            // update text views with player statistics
            String debugText = "App version: " + "1.2" + "." + 372 + "\nBuffer percent: "
                    + per + "\nCurrent position: " + player.S() + "\nPlaying: "
                    + ((player != null && player.r())) + "\nErrors: " + retryCount + "\nStalls: " + lastIndex
                    + "\nLocale: " + Locale.getDefault().toString() + "\n";
            HttpResponseCache c = HttpResponseCache.getInstalled();
            debugText += c != null ? "Network count: " + c.getNetworkCount() + "\nHit count: " + c.getHitCount()
                    + "\nRequest count: " + c.getRequestCount() : "No cache";
            debugText += "\nAuthorized: " + Settings.flagD0b;
            // Guards against a channel list shorter than the saved position.
            if (ChannelList.channels != null && Settings.scrollPos <= (ChannelList.channels.size() - 1))
                debugText += "\nPlayback Error: " + ChannelList.channels.get(Settings.scrollPos).selected;
            if (player != null && player.r()) {
                debugText += "\nMedia info: " + PlayerUtils.formatStreamInfo(player.t_2, true)
                        + "\nTunneling: " + (Settings.flagO ? "can" : "cannot");
            }
            debugText += "\nAce status: " + Settings.statusText;
            emptyText.setText(debugText);
        }
    }

    public final void showQrCode(String streamUrl) {
        showBrowsingLayout(false, null);
        findViewById(R.id.epgInfo).setVisibility(View.GONE);
        epgLayout.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.mainQRCodeLabel)).setText(getString(R.string.label_channel_qrcode));
        QrCodeEncoder qrEncoder = new QrCodeEncoder(32);
        // Replace localhost with the device address so other devices can open the stream
        String encodeMe = PlayerUtils.toStreamUrl(streamUrl, true)
                .replace("127.0.0.1", Settings.userAgent);
        ((ImageView) findViewById(R.id.qrcodeViewMain)).setImageBitmap(qrEncoder.encodeQr(encodeMe, 12));
        findViewById(R.id.qrCodeLayout).setVisibility(View.VISIBLE);
    }

    public void refreshPlayback(boolean force) {
        // flagK is set even when a reload is already pending. Only the scheduling is guarded.
        Settings.flagK = true;
        if (!Settings.loadPlaylistPending) {
            // prevent reentrance
            Settings.loadPlaylistPending = true;
            // cancel pending reloads
            channelGate.cancelTask();
            // Forcing drops the cached playlist before the loader is queued.
            if (force) Settings.playlist = null;
            // schedule reloading the channel list
            channelGate.scheduleTask(new ChannelListLoader2(this));
        }
    }

    public void showToast(int message, boolean shouldDevify, boolean showImmediately) {
        // Once the activity is seen dead, pending stays true. These methods never clear it, so
        // later toasts are skipped.
        ToastVisibility.pending = ToastVisibility.pending || !PlayerUtils.isActivityAlive(this);
        if (showImmediately) {
            try {
                // First, cancel the toast currently shown
                if (ToastVisibility.currentToast != null && PlayerUtils.isActivityAlive(this)) {
                    ToastVisibility.currentToast.cancel();
                }
                // Then, if toasts are not suppressed, create a new toast
                if (!ToastVisibility.pending) {
                    Toast newToast = PlayerUtils.makeLargeToast(
                            this, message, shouldDevify ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                    ToastVisibility.currentToast = newToast;
                    if (newToast != null) {
                        newToast.show();
                    }
                }
            } catch (Exception e) {
                PlayerUtils.logMessage(true, "MyToast makeText error: " + e.getMessage());
            }
        } else {
            // Show the toast from a background task
            ResIdToastRunnable task = new ResIdToastRunnable(this, message,
                    shouldDevify ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            // Delay 0: the toast runnable runs as soon as this one-thread executor starts it.
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
            executor.setRemoveOnCancelPolicy(true);
            executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            executor.setKeepAliveTime(0L, TimeUnit.MILLISECONDS);
            executor.schedule(task, 0L, TimeUnit.MILLISECONDS);
        }
    }

    // Stops background work, closes the HTTP cache and ends the app.
    public void exitApp() {
        // Background ticker and web server stop before the cache closes. A failed close is logged,
        // and the exit still happens.
        PlayerUtils.ticker.cancelTask();
        WebServer.stop();
        try {
            HttpResponseCache c = HttpResponseCache.getInstalled();
            if (c != null) c.close();
        } catch (IOException e) {
            PlayerUtils.logMessage(true, "HTTP response cache deletion failed:" + e);
        }
        finishAndRemoveTask();
        // kill entire application process
        System.exit(0);
    }

    public void showToastText(String message, boolean shouldDevify, boolean showImmediately) {
        ToastVisibility.pending = ToastVisibility.pending || !PlayerUtils.isActivityAlive(this);
        if (showImmediately) {
            try {
                // First, cancel the toast currently shown
                if (ToastVisibility.currentToast != null && PlayerUtils.isActivityAlive(this)) {
                    ToastVisibility.currentToast.cancel();
                }
                // Then, if toasts are not suppressed, create a new toast
                if (!ToastVisibility.pending) {
                    Toast newToast = PlayerUtils.makeLargeMessageToast(
                            this, message, shouldDevify ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                    ToastVisibility.currentToast = newToast;
                    if (newToast != null) {
                        newToast.show();
                    }
                }
            } catch (Exception e) {
                PlayerUtils.logMessage(true, "MyToast makeText error: " + e.getMessage());
            }
        } else {
            // Show the toast from a background task
            StringToastRunnable task = new StringToastRunnable(this, message,
                    shouldDevify ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
            // Delay 0: the toast runnable runs as soon as this one-thread executor starts it.
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
            executor.setRemoveOnCancelPolicy(true);
            executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            executor.setKeepAliveTime(0L, TimeUnit.MILLISECONDS);
            executor.schedule(task, 0L, TimeUnit.MILLISECONDS);
        }
    }

    public void startSignIn() {
        if (Settings.flagW0) {
            c.e.a.b.a.a.d.a_2 client = epgLoader;
            Context context = client.a;
            Intent intent;
            // pick the sign-in intent matching the available implementation
            switch (h_2.a[client.d() - 1]) {
                case 1: {
                    GoogleSignInOptions options = client.c_4;
                    i_2.a.a("getFallbackSignInIntent()");
                    intent = i_2.a(context, options);
                    intent.setAction("com.google.android.gms.auth.APPAUTH_SIGN_IN");
                    break;
                }
                case 2:
                    intent = i_2.a(context, client.c_4);
                    break;
                default: {
                    GoogleSignInOptions options = client.c_4;
                    i_2.a.a("getNoImplementationSignInIntent()");
                    intent = i_2.a(context, options);
                    intent.setAction("com.google.android.gms.auth.NO_IMPL");
                    break;
                }
            }
            // The result arrives in onActivityResult under request code 10001.
            startActivityForResult(intent, 10001);
        } else {
            showStatusToast();
        }
    }

    // Keep track of player position relative to its window start time.
    public final long getAbsolutePosition(b2 player) {
        // If the timeline is empty, or reading it throws, the raw player position is returned.
        // Stall checks then still compare like with like.
        long positionUs = player.S();
        try {
            d2 timeline = player.K();
            if (!timeline.q()) {
                positionUs -= k0.c(timeline.f(player.s(), playerListener).e);
            }
        } catch (Exception e) {
            PlayerUtils.logMessage(true, "getAbsolutePosition error: " + e.getMessage());
        }
        return positionUs;
    }

    // Moves an index that points to a radio station back to the nearest non-radio channel
    public final int adjustRadioIndex(int index) {
        // Null list: the index comes back unchanged. Out-of-range index: it becomes 0. A non-radio
        // entry is returned as is. For a radio entry, the backward search runs only when moving
        // down (index <= current) or when Settings.scrollPos is 0 or less. Otherwise the method
        // falls through to 0. Example with [tv, radio, radio] and index 2: current 3 gives 0 from
        // the search, and current 1 also gives 0, but from the fall-through.
        List<Channel> channels = ChannelList.channels;
        if (channels != null) {
            if (index >= 0 && index < channels.size()) {
                if (!channels.get(index).type.equalsIgnoreCase("radio")) {
                    return index;
                }
                int current = Settings.scrollPos;
                if (index <= current || current <= 0) {
                    for (int i = index; i >= 0; i--) {
                        if (!channels.get(i).type.equalsIgnoreCase("radio")) {
                            return i;
                        }
                    }
                    // Every entry from index down to 0 is radio, so the radio index itself is
                    // returned.
                    return index;
                }
            }
            index = 0;
        }
        return index;
    }

    /**
     * UI task is scheduled before the player goes. h0(false) runs before a0(), and the field is
     * nulled so the watchdog and debug view skip it.
     */
    public final void releasePlayer() {
        scheduleUiTask(false, false);
        // Release the player if it is not null
        if (player != null) {
            player.h0(false);
            player.a0();
            player = null;
        }
        stopPlayer();
        Settings.flagL = false;
    }

    /**
     * A null result clears the account fields except channelLogo, which keeps its earlier value.
     * Backend auth is requested either way.
     */
    public void onSignInResult(GoogleSignInAccount result) {
        PlayerUtils.logMessage(false, "Handling sign-in result...");
        if (result != null) {
            PlayerUtils.logMessage(false, "Sign-in result success, reading account data...");
            Settings.playlistName = result.e;
            Settings.channelName = result.d;
            Settings.channelGroup = result.g;
            Settings.channelId = result.m;
            Settings.channelEpg = result.n;
            Settings.channelLogo = result.f;
        } else {
            PlayerUtils.logMessage(false, "Sign-in failed, result is null");
            Settings.playlistName = "";
            Settings.channelName = "";
            Settings.channelGroup = "";
            Settings.channelId = "";
            Settings.channelEpg = "";
        }
        PlayerUtils.logMessage(false, "Requesting backend auth...");
        requestBackendAuth();
    }

    /**
     * Matching is a substring test against the lowercased string form of Settings.favorites, so a
     * short key can match a longer entry. With the flag, the key is favTag from its first "_",
     * e.g. "grp_News" becomes "_news". Without it, the key is "_" plus the name with spaces
     * replaced, e.g. "BBC One" becomes "_bbc_one".
     */
    public final boolean importFavorites(boolean setLogoBasedOnGroup) {
        Set<String> channelListAsSet = new HashSet<>();
        String channelsString = Settings.favorites.toString().toLowerCase();
        try {
            for (Channel channel : ChannelList.recentChannels) {
                String compString = setLogoBasedOnGroup
                        ? (channel.favTag.contains("_") ? channel.favTag.substring(channel.favTag.indexOf("_")) : channel.favTag)
                        .toLowerCase()
                        : "_" + channel.name.replaceAll(" ", "_").toLowerCase();
                if (channelsString.contains(compString)) {
                    // The original-case favTag is stored, and the set drops duplicates.
                    channelListAsSet.add(channel.favTag);
                }
            }
            // add the matched channels to the favorites list
            Settings.favorites.addAll(channelListAsSet);
            // True only if at least one channel matched. Any exception returns false, and
            // favorites stay untouched because addAll has not run.
            return !channelListAsSet.isEmpty();
        } catch (Exception e) {
            PlayerUtils.logMessage(true, "Error importing favorites: " + e.getMessage());
        }
        return false;
    }

    // Asks for the unlock password of a locked channel, or unlocks and plays it directly.
    public final void checkLockedStation(Channel sel) {
        // Only favorite channels are handled. While paused, the password prompt is skipped, and
        // the channel is unlocked and played at once.
        if (sel != null && sel.isFavorite()) {
            if (!Settings.paused) {
                showInputDialog(this, getString(R.string.dialog_title_enter_unlock_password), "",
                        new ItemRemover(this, sel), null);
            } else {
                Settings.knownUrls.remove(sel.favTag);
                sel.forcedFavorite = false;
                sel.startChannelPlayback(sel, this);
            }
        }
    }

    public void loadUrlWithDialog(String channelName, String url, JSONArray header) {
        setBufferingVisible(true, getString(R.string.message_pb_loading, channelName));
        Runnable task = new AddRadioPlaylistTask(this, channelName, url, header);
        // The buffering message is shown even if the activity is dead and the task is never run.
        if (PlayerUtils.isActivityAlive(this)) {
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
            executor.setRemoveOnCancelPolicy(true);
            executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            executor.setKeepAliveTime(0L, TimeUnit.MILLISECONDS);
            // The task runs on the UI thread, not on the executor thread.
            executor.schedule(() -> runOnUiThread(task), 0L, TimeUnit.MILLISECONDS);
        }
    }

    public final void showRadioInfo(Channel ch) {
        if (ch != null) {
            ((ImageView) findViewById(R.id.radioLogo)).setImageBitmap(ch.createPlaceholderBitmap());
            ((TextView) findViewById(R.id.radioStation))
                    .setText(getString(R.string.radio_station, ch.name));
        }
    }

}
