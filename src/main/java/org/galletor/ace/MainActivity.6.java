package org.galletor.ace;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.MenuItem;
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

import b.l.b.c0;
import b.l.b.p;

import c.e.a.a.b2;
import c.e.a.a.d2;
import c.e.a.a.r2.v0;
import c.e.a.b.g.e_2;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import app.core.PlaylistLoadRunnable;
import app.core.MainCancelListener;
import app.core.Channel;
import app.core.RadioResponseListener;
import app.core.ChannelList;
import app.core.EngineStatusCallback;
import app.core.FragmentState;
import app.core.PlayChannelRunnable;
import app.core.RadioErrorCallback;
import app.core.CancelOnClickListener;
import app.core.TimedEntry;
import app.core.Settings;
import app.core.QrCodeEncoder;
import app.core.PlayerUtils;
import app.core.EngineNotFoundCallback;
import app.core.ConnectionFailureListener;
import app.core.SelectItemClickListener;
import app.core.EpgManager;
import app.core.Marker;
import app.core.PlayerState;
import app.core.RadioHintHider;
import app.core.DelayedViewUpdater;

import h.d.a.t;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends p implements PopupMenu.OnMenuItemClickListener, Marker {

    public PlayerState authState;
    public c.e.a.b.a.a.d.a_2 epgLoader;
    public boolean dialogShown;
    public String lastUrl;
    public String lastTitle;
    public PlayerView playerView = null;
    public View pipView = null;
    public boolean favoritesOnly = false;
    public boolean epgVisible = false;
    public boolean blocked = false;
    public int pendingIndex = 0;
    public EpgManager adapterHolder;
    public ListView playlistView;
    public c.a.c.p requestQueue;
    public b2 player;
    public SharedPreferences prefs = null;
    public int retryCount = 0;
    public boolean busy = false;
    public MainFragment mainFragment;
    public TextView epgChannelNameView;
    public TextView epgProgramView;
    public TextView clockView;
    public ProgressBar epgProgress;
    public LinearLayout epgLayout;
    public TextView channelNameView;
    public FrameLayout playerContainer;
    public ProgressBar loadingBar;
    public TextView debugView;
    public TextView titleView;
    public final FragmentState callbacksA = new FragmentState();
    public final FragmentState epgHandler = new FragmentState();
    public final FragmentState callbacksB = new FragmentState();
    public final d2.b_2 playerListener = new d2.b_2();
    public int channelIndex = 0;
    public int pendingChannel = 0;
    public Runnable pendingAction = null;
    public final FragmentState backgroundGate = new FragmentState();
    public JSONArray channelArray;
    public boolean serviceBound = false;
    public ScreenOffService screenOffService;

    /**
     * Holds the last toast shown. isToastVisible is true only when that toast has a view, the
     * view's activity is still alive, and its window visibility is 0 (VISIBLE). Any exception
     * counts as not visible.
     */
    public static class ToastVisibility {
        public static Toast currentToast;
        public static boolean toastPending;

        public static boolean isToastVisible() {
            boolean z = false;
            try {
                if (!(currentToast == null || currentToast.getView() == null || !PlayerUtils.isActivityAlive(currentToast.getView().getContext()))) {
                    if (currentToast.getView().getWindowVisibility() == 0) {
                        z = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return z;
        }
    }


    @Override
    public void onStart() {
        ToastVisibility.toastPending = false;
        super.onStart();
        applyDisplayDensity();
        PlayerUtils.logMessage(false, "Setting main thread priority...");
        if (getMainLooper() != null) {
           getMainLooper().getThread().setPriority(Thread.MAX_PRIORITY);
        }
        PlayerUtils.logMessage(false, "Creating request queues...");
        // Created once and reused across later onStart calls.
        if (this.requestQueue == null) {
            this.requestQueue = PlayerUtils.newVolleyQueue(this);
        }
        PlayerUtils.logMessage(false, "Loading settings...");
        loadPreferences();
        PlayerUtils.logMessage(false, "Checking AceStream engine...");
        checkEngine();
        // Clears any selection left from before the restart.
        Settings.selectedIndex = -1;
        PlayerUtils.logMessage(false, "Checking gPS availability...");
        Object availabilityLock = c.e.a.b.c.d_2.b_4;
        // A status of 0 counts as Play Services available; any other value disables sign-in below.
        boolean z = c.e.a.b.c.d_2.c_4.b(this, c.e.a.b.c.e_2.a) == 0;
        Settings.playServicesAvailable = z;
        PlayerUtils.logMessage(false, "gPS available: " + Settings.playServicesAvailable);
        if (Settings.playServicesAvailable) {
            // Runs at most once per activity, because epgLoader is assigned below and stays
            // non-null.
            if (this.epgLoader == null && !Settings.signInDisabled) {
                String clientId = getString(R.string.web_client_id);
                GoogleSignInOptions defaults = GoogleSignInOptions.h;
                new HashSet<>();
                new HashMap<>();
                Objects.requireNonNull(defaults, "null reference");
                // Works on a copy, so the default options' scope set is left untouched.
                HashSet scopes = new HashSet<>(defaults.k);
                boolean serverAuthCodeRequested = defaults.n;
                boolean forceCodeForRefreshToken = defaults.o;
                String serverClientId = defaults.p;
                Account account = defaults.l;
                String hostedDomain = defaults.q;
                Map<Integer, c.e.a.b.a.a.d.c.a_2> extensions = GoogleSignInOptions.q(defaults.r);
                String logSessionId = defaults.s;
                c.e.a.b.b.a_2.e(clientId);
                // A server client id already present in the defaults must equal web_client_id, or
                // this check fails.
                c.e.a.b.b.a_2.c(serverClientId == null || serverClientId.equals(clientId), "two different server client ids provided");
                scopes.add(GoogleSignInOptions.d);
                scopes.add(GoogleSignInOptions.c_4);
                // When GoogleSignInOptions.g is requested, GoogleSignInOptions.f is dropped so the
                // two never appear together.
                if (scopes.contains(GoogleSignInOptions.g)) {
                    Scope excludedScope = GoogleSignInOptions.f;
                    if (scopes.contains(excludedScope)) {
                        scopes.remove(excludedScope);
                    }
                }
                // GoogleSignInOptions.d and GoogleSignInOptions.c_4 were just added, so the set is
                // non-empty here and this branch is always taken.
                if (account == null || !scopes.isEmpty()) {
                    scopes.add(GoogleSignInOptions.e);
                }
                GoogleSignInOptions signInOptions = new GoogleSignInOptions(3, new ArrayList<>(scopes), account, true,
                        serverAuthCodeRequested, forceCodeForRefreshToken, clientId, hostedDomain, extensions, logSessionId);
                if (!favoritesOnly && !Settings.signInDisabled) {
                    showToastText(getString(R.string.dialog_message_sign_in), false, true);
                }
                c.e.a.b.g.l signInTask = (epgLoader = new c.e.a.b.a.a.d.a_2(this, signInOptions)).c();
                c.e.a.b.g.b_2 successListener = (c.e.a.b.g.b_2<GoogleSignInAccount>) this::onSignInResult;
                Executor executor = e_2.a;

                signInTask.b.a(new c.e.a.b.g.h_2<>(executor, successListener));
                signInTask.e();

                ConnectionFailureListener failureListener = new ConnectionFailureListener(this);
                signInTask.b.a(new c.e.a.b.g.f_2<>(executor, failureListener));

                signInTask.e();
            }
        } else {
            // Without Play Services, sign-in is marked failed and never attempted.
            Settings.signInStatus = "failed";
        }
    }


    /**
     * Replaces Settings.settingsJson wholesale, so any other keys are lost. On an exception the
     * object may be left with only some fields set.
     */
    public final void saveLastChannel(Channel channel) {
        try {
            Settings.settingsJson = new JSONObject();
            Settings.settingsJson.put("fav_tag", channel.favTag);
            Settings.settingsJson.put("name", channel.name);
            Settings.settingsJson.put("url", channel.videoUrl);
            Settings.settingsJson.put("index", ChannelList.indexOfId(channel.id));
        } catch (Exception e) {
            PlayerUtils.logMessage(true, "Error setting last channel json: " + e.toString());
        }
    }

    /**
     * If w is out of range or there is no channel list, the title falls back to the saved last
     * channel name.
     */
    public void showChannelInfo(int w) {
        this.epgProgramView.setVisibility(View.GONE);
        epgProgress.setVisibility(View.GONE);
        if (ChannelList.channels != null && w >= 0 && w < ChannelList.channels.size()) {
            Channel g = ChannelList.channels.get(w);
            this.titleView.setText(g.name);

            // Get current programme
            if (adapterHolder != null && adapterHolder.isLoaded) {
                TimedEntry programme = adapterHolder.getCurrentProgramme(g.displayName());
                if (programme != null) {
                    this.epgProgramView.setText(programme.url);
                    this.epgProgramView.setVisibility(View.VISIBLE);
                    // Both values are whole seconds. A programme from 20:00 to 21:30 gives a max
                    // of 5400; at 20:45 the elapsed time is 2700, so the bar is half full. Before
                    // the start the elapsed value is negative, and ProgressBar clamps it to 0.
                    int duration = Math.round((programme.end.getTime() - programme.start.getTime()) / 1000f);
                    epgProgress.setMax(duration);
                    int elapsed = Math.round((new Date().getTime() - programme.start.getTime()) / 1000f);
                    epgProgress.setProgress(elapsed);
                    epgProgress.setVisibility(View.VISIBLE);
                }
            }
        } else {
            try {
                if (Settings.settingsJson != null && Settings.settingsJson.has("name")) {
                    this.titleView.setText(Settings.settingsJson.getString("name"));
                }
            } catch (Exception ignored) {

            }
        }
        final h.d.a.v.b_2 formatter = h.d.a.v.b_2.b("HH:mm");
        final FragmentState fragmentState = new FragmentState();
        // When player.G is exactly 0, the radio hint is shown and the panel holds 5 s instead of 3
        // s before fading.
        boolean z = this.player != null && this.player.G == 0.0f;
        if (z) {
            findViewById(R.id.radioInfo).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.radioInfo).setVisibility(View.GONE);
        }
        this.epgLayout.setVisibility(View.VISIBLE);


        // Refreshes the clock every second while the info panel is shown
        fragmentState.post(this, new Runnable() {
            @Override
            public void run() {
                TextView view = clockView;
                h.d.a.h_2 now = h.d.a.h_2.p(h.d.a.a_2.b());
                c.e.a.c.a_2.w0(formatter, "formatter");
                view.setText(formatter.a(now));
                if (epgLayout.isShown()) {
                    fragmentState.postDelayed(MainActivity.this, this, 1000);
                }
            }
        });
        // Alpha is reset first so a repeated call restarts the fade from fully opaque. The fade
        // itself takes 1000 ms after the start delay.
        this.epgLayout.setAlpha(1.0f);
        this.epgLayout.animate().alpha(0.0f).setDuration(1000).setStartDelay(z ? 5000 : 3000).withEndAction(new RadioHintHider(this, z));
    }

    /**
     * f true opens the programme guide, f false closes it. Nothing changes while a playlist load
     * is pending.
     */
    public void toggleEpg(boolean f) {
        if (Settings.loadPlaylistPending) {
            showToast(R.string.toast_channels_loading, false,true);
            return;
        }
        if (f) {
            if (isBrowsingVisible()) {
                showBrowsingLayout(false, null);
            }
            
            if (adapterHolder != null) {
                // With no guide data, the channel info panel is shown instead. The toast tells
                // "loading" apart from "not loaded" by isLoaded.
                if (!adapterHolder.isLoaded || adapterHolder.programmes == null || adapterHolder.programmes.isEmpty()) {
                    showToastText(adapterHolder.isLoaded ? getString(R.string.toast_epg_not_loaded) : getString(R.string.toast_epg_is_loading), false, true);
                    showChannelInfo(Settings.scrollPos);
                }
                else {
                    scheduleUiTask(false, false);
                     // The guide fragment is created once and reused. Later opens only move it to
                     // Settings.scrollPos and call U0.
                     if (this.authState == null) {
                         this.authState = new PlayerState();
                         // b0 is set only when Settings.lastUpdate is non-zero.
                         if (Settings.lastUpdate != 0) {
                             this.authState.b0 = h.d.a.r.v(h.d.a.r.s(t.B()).i - (int)Settings.lastUpdate);
                         }
                         this.authState.l0 = Settings.scrollPos;
                     }
                     else {
                         this.authState.l0 = Settings.scrollPos;
                         this.authState.U0();
                     }
                    findViewById(R.id.epgInfo).setVisibility(View.GONE);
                    c0 fragmentManager = n();
                    b.l.b.a_2 beginTransaction = new b.l.b.a_2(fragmentManager);
                    beginTransaction.h(R.id.epgBrowser, this.authState);
                    beginTransaction.f();


                    findViewById(R.id.epgBrowser).setVisibility(View.VISIBLE);
                    findViewById(R.id.epgBrowser).requestFocus();
                    this.epgVisible = f;
                }
            } else {
                showToastText(getString(R.string.toast_epg_not_loaded), true, true);
                showChannelInfo(Settings.scrollPos);
            }
        } else {
            if (this.authState != null) {
                this.authState.a1(false);
            }
             // With logos off and the guide already visible with an adapter, hiding does not close
             // the guide. It re-scrolls to Settings.scrollPos instead. In every other case the
             // browser view is hidden.
             if (!Settings.showLogos && epgVisible && this.authState != null && this.authState.x0 && this.authState.q().getAdapter() != null) {
                 this.authState.q().getAdapter().c_4.b();
                 c.d.a.a_2 guide = this.authState;
                 Integer channelId = Settings.scrollPos;
                 if (channelId != null) {
                     c.d.a.m.a_2 guideChannel = guide.q0.a(channelId);
                     String channelKey = guideChannel != null ? guideChannel.c() : null;
                     guide.q().z0(guide.l0, new c.d.a.b_2(guide, channelKey, false));
                 }
             }
             else {
                findViewById(R.id.epgBrowser).setVisibility(View.GONE);
                this.epgVisible = false;
            }
        }
    }

    /**
     * f true appends a new playlist; f false edits the entry at the list's selected position. With
     * f false and f2 true, the edited URL becomes current and playback reloads.
     */
    public void addPlaylist(String name, String url, boolean f, boolean f2) {
        cleanPlaylistData();
        if (!(url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("file://") || url.toLowerCase().startsWith("acestream://"))) {
            url = "http://" + url;
        }
        try {
            if (f) {
                JSONObject playlist = new JSONObject();
                playlist.put("name", name);
                playlist.put("url", url);
                Settings.channels.put(playlist);
            } else {
                Settings.channels.getJSONObject(this.playlistView.getSelectedItemPosition()).put("name", name);
                Settings.channels.getJSONObject(this.playlistView.getSelectedItemPosition()).put("url", url);
            }
            saveSettings();
            addPlaylistSystemEntries();
            updatePlaylistSelector();
        } catch (Exception e) {
            PlayerUtils.logMessage(true, "Error adding playlist: " + e.toString());
        }
        if (f) {
            // If the list holds exactly two entries after the append, the first is selected and
            // opened at once without the confirmation dialog.
            if (Settings.channels.length() == 2) {
                this.playlistView.setSelection(0);
                openPlaylist("", false);
                return;
            }
            AlertDialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.dialog_title_playlist_added).setMessage(getString(R.string.dialog_message_playlist_added, name)).setPositiveButton(R.string.btn_yes, new SelectItemClickListener(this, url)).setNegativeButton(R.string.btn_no, CancelOnClickListener.INSTANCE).setOnCancelListener(new MainCancelListener(this)).create();
            // The menu stays disabled while the dialog is open.
            Settings.menuEnabled = false;
            dialog.show();
            // -1 is the positive button, so "Yes" starts focused.
            Button b = dialog.getButton(-1);
            if (b != null) {
                b.requestFocus();
                return;
            }
            return;
        } else if (f2) {
            Settings.playlistUrl = url;
            Settings.playlistLoaded = false;
            refreshPlayback(true);
            return;
        } else {
            return;
        }
    }

    public void showChannelMenu(final View view, final int i) {
        Channel c = null;
        if (mainFragment != null && mainFragment.S0() != null) {
            Object b = mainFragment.S0().b();
            if (b instanceof Channel) {
                c = (Channel) b;
            }
            // A favorite or found channel needs the unlock password before its menu opens, unless
            // playback is paused. From five failed retries on, only a toast is shown.
            if (i == R.menu.channel_menu && c != null && ((c.isFavorite() || mainFragment.hasFoundItems) &&!Settings.paused)) {
                if (Settings.retryCount<5) {
                    showInputDialog(this, getString(R.string.dialog_title_enter_unlock_password), "", new DelayedViewUpdater(this, view, i), null);
                }
                else {
                    showToast(R.string.toast_reset_to_unlock, true, true);
                }
                return;
            }
        }
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.inflate(i);

         final MenuItem item = popupMenu.getMenu().findItem(R.id.ace_search);
         if (item != null) {
             if (Settings.aceFeaturesEnabled && c != null && (c.type.equalsIgnoreCase("playlist") || c.type.equalsIgnoreCase("found"))) {
                 item.setVisible(true);
             } else {
                 item.setVisible(false);
             }
         }

        final MenuItem item2 = popupMenu.getMenu().findItem(R.id.channelEdit);
        if (item2 != null) {
            if (Settings.aceFeaturesEnabled && c != null  && (c.type.equalsIgnoreCase("acelink") || c.type.equalsIgnoreCase("webpage"))) {
                item2.setVisible(true);
            } else {
                item2.setVisible(false);
            }
         }
        
        final MenuItem item3 = popupMenu.getMenu().findItem(R.id.sharePlaylist);
        if (item3 != null) {
            if (Settings.aceFeaturesEnabled) {
                item3.setVisible(true);
            } else {
                item3.setVisible(false);
            }
         }
        
        final MenuItem item4 = popupMenu.getMenu().findItem(R.id.channelLock);
        if (item4 != null) {
            // Lock is hidden for favorite and radio channels, and shown when no channel is
            // selected.
            item4.setVisible(c != null && (c.isFavorite() || c.type.equalsIgnoreCase("radio"))?false:true);
        }

        final MenuItem item5 = popupMenu.getMenu().findItem(R.id.channelUnlock);
        if (item5 != null) {
            // Unlock appears only for favorite non-radio channels and only while fewer than five
            // retries have failed.
            item5.setVisible(c != null && c.isFavorite() && !c.type.equalsIgnoreCase("radio")?Settings.retryCount < 5:false);

        }

        final MenuItem item6 = popupMenu.getMenu().findItem(R.id.categoryUnlock);
        if (item6 != null) {
            item6.setVisible(Settings.retryCount<5);
        }

        final MenuItem item7 = popupMenu.getMenu().findItem(R.id.tvAddAce);
        if (item7 != null) {
            item7.setVisible(Settings.statusText.equalsIgnoreCase("ok") && Settings.aceFeaturesEnabled);
        }

        // The header chain can fail, for example with no mainFragment. In that case rename and
        // reset keep their inflated visibility.
        try {
            final String header = mainFragment.S0().d.a.b;
            // Rename and reset are hidden for the ace result, ace link and webpage sections.
            boolean s = !header.equalsIgnoreCase(getString(R.string.bf_header_ace_results)) && !header.equalsIgnoreCase(getString(R.string.bf_header_ace_links)) && !header.equalsIgnoreCase(getString(R.string.bf_header_webpages));
            MenuItem item8 = popupMenu.getMenu().findItem(R.id.categoryRename);
            if (item8 != null) {
                item8.setVisible(s);
            }
            MenuItem item9 = popupMenu.getMenu().findItem(R.id.categoryReset);
            if (item9 != null) {
                item9.setVisible(s);
            }
        } catch (Exception e) {
            PlayerUtils.logMessage(true, e.toString());
        }

        Settings.menuEnabled = false;
        popupMenu.show();
    }

    public void addRadio(String name, String inUrl) {
        try {
            String url = (inUrl.toLowerCase().startsWith("http") || inUrl.toLowerCase().startsWith("file://"))? inUrl: "http://"+inUrl;
            int index = c.e.a.c.a_2.J(Settings.backups, "url", url);
            // A negative index means the URL is not yet in Settings.backups. A known URL is
            // replayed directly under its stored name.
            if (index < 0) {
                if (inUrl.toLowerCase().startsWith("http")) {
                    setBufferingVisible(true, getString(R.string.message_pb_loading, name));
                    c.a.c.p queue = this.requestQueue;
                    c.a.c.o httpRequest = new c.a.c.x.n(0, url, new RadioResponseListener(this, name, url), new RadioErrorCallback(this));
                    queue.a(httpRequest);
                    // 5000 ms timeout, up to 3 retries, no backoff growth.
                    httpRequest.o_2 = new c.a.c.f_2(5000, 3, 0f);
                } else {
                        setBufferingVisible(true, getString(R.string.message_pb_loading, name));
                        v0.a(new PlaylistLoadRunnable(this, inUrl, name));
                }
            } else {
                String string = Settings.backups.getJSONObject(index).getString("name");
                setBufferingVisible(true, getString(R.string.message_pb_loading, string));
                loadSource(string, url);
            }
        } catch (Exception e) {
            // Any failure clears the buffering indicator before the alert is shown.
            setBufferingVisible(false, "");
            PlayerUtils.showAlertDialog(this, getString(R.string.toast_radio_not_loaded), "", true, null);
            PlayerUtils.logMessage(true, "Error adding internet radio: " + e.toString());
        }
    }

    /**
     * Cancels pending epgHandler work and clears busy before queuing PlayChannelRunnable. A fresh
     * one-thread pool is created on every call, and the task goes back to the UI thread through
     * runOnUiThread. Nothing is scheduled once the activity is no longer alive.
     */
    public final void scheduleUiTask(final boolean delayed, final boolean force) {
        this.epgHandler.cancel();
        busy = false;
        Runnable task = new PlayChannelRunnable(this, delayed, force);
        if (PlayerUtils.isActivityAlive(this) ) {
            ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1);
            pool.setRemoveOnCancelPolicy(true);
            pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            pool.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            pool.setKeepAliveTime(0, TimeUnit.MILLISECONDS);
            Runnable gate = () -> {
                    runOnUiThread(task);
            };
            pool.schedule(gate,0,TimeUnit.MILLISECONDS);
        }
    }

    public final void checkEngine() {
        dialogShown = false;
        // Stays "searching" until EngineStatusCallback or EngineNotFoundCallback changes it.
        Settings.statusText = "searching";
        String providedHost = Settings.engineHost;
        String previousPort = Settings.enginePort;
        String enginePort = providedHost + ":" + previousPort;
        String message = "http://" + enginePort + "/webui/api/service?method=get_version&format=json";
        PlayerUtils.logMessage(false, "Checking AceStream engine status at " + enginePort);
        c.a.c.p queue = this.requestQueue;
        c.a.c.o request = new c.a.c.x.j(0, message, null, new EngineStatusCallback(this, providedHost, previousPort), new EngineNotFoundCallback(this, providedHost, previousPort));
        request.n = true;
        // Same request with a 5000 ms timeout and up to 5 retries. Each retry is logged before
        // super.a decides whether another attempt follows.
        request.o_2 = new c.a.c.f_2(5000, 5, 0f) {
            @Override
            public void a(c.a.c.u volleyError) throws c.a.c.u {
                PlayerUtils.logMessage(false, "AceStream engine check - retry on error: " + PlayerUtils.describeError(volleyError));
                super.a(volleyError);
            }
        };
        queue.a(request);
    }

    public final void showQrCode(String path, int titleRes) {
        // Settings.lastError wins when it is non-empty; otherwise Settings.userAgent is the host.
        // Port 8000 and path are appended.
        String str = "http://" + (Settings.lastError.isEmpty() ? Settings.userAgent : Settings.lastError);
        String s3 = str + ":8000/" + path;
        // Browsing, EPG info and the EPG panel are hidden so only the QR layout is on screen.
        showBrowsingLayout(false, null);
        findViewById(R.id.epgInfo).setVisibility(View.GONE);
        epgLayout.setVisibility(View.GONE);
        ((TextView) findViewById(R.id.mainQRCodeLabel)).setText(titleRes);
        ((ImageView) findViewById(R.id.qrcodeViewMain)).setImageBitmap(new QrCodeEncoder(32).encode(s3, 12));
        findViewById(R.id.qrCodeLayout).setVisibility(View.VISIBLE);
    }

}
