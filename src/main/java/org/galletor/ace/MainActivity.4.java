package org.galletor.ace;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodecList;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.NetworkInfo;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import b.l.b.p;

import c.e.a.a.b2;
import c.e.a.a.d2;

import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary;
import com.google.android.exoplayer2.ui.PlayerView;

import d.a.d_2;
import app.core.Channel;
import app.core.ChannelList;
import app.core.DelayedTaskScheduler;
import app.core.RefreshClickListener;
import app.core.LongClickToggleListener;
import app.core.AppState;
import app.core.AppUtils;
import app.core.NtpTimeSyncTask;
import app.core.KeyHandler;
import app.core.ActivityCallbackStub;
import app.core.EpgManager;
import app.core.Marker;
import app.core.SystemDialogWatcher;
import app.core.WebStreamSniffer;

import app.server.HttpRequest;
import app.server.WebServer;

import app.util.ErrorLogger;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import org.json.JSONObject;

/**
 * Main activity with the player, browsing fragment, web view, EPG and debug overlays. Its onCreate
 * also starts process-wide pieces: the cookie handler, HTTP cache, web server, mDNS announcement
 * and time sync.
 */
public class MainActivity extends p implements PopupMenu.OnMenuItemClickListener, Marker {
    /**
     * Shared by the whole process, because it is installed as the default CookieHandler.
     */
    public static final CookieManager cookieManager = new CookieManager();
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
    public WebStreamSniffer webStreamSniffer;
    public b2 player;
    public EpgManager epgManager;
    public c.a.c.p requestQueue;
    public ProgressBar progressBar;
    public TextView statusText;
    public TextView channelNameText;
    public ScreenOffService screenOffService;
    public TextView epgChannelNameText;
    public int screenHeight = 0;
    public PlayerView playerView = null;
    public View activeView = null;
    public boolean playlistRequired = false;
    public SharedPreferences preferences = null;
    public SystemDialogWatcher systemDialogWatcher = null;
    public final DelayedTaskScheduler taskScheduler = new DelayedTaskScheduler();
    public final d2.b_2 period = new d2.b_2();
    public int pendingChannel = 0;
    public boolean serviceBound = false;

    @Override
    public void onBackPressed() {
        // Back closes one layer at a time: browsing, then web view, then EPG, then debug info.
        // With none of these open it does nothing and never leaves the activity.
        if (isBrowsingVisible()) {
            // While a playlist is required, back never closes browsing. With more than one channel
            // and some recent channels it is ignored; otherwise the user is asked to add a
            // playlist.
            if (this.playlistRequired) {
                if (AppState.channels.length() > 1) {
                    List<Channel> list = ChannelList.recentChannels;
                    if (list != null) {
                        if (list.size() > 0) {
                            return;
                        }
                    }
                }
                showMessageDialog(getString(R.string.toast_add_playlist_to_continue), true);
                return;
            }
            b.n.c.f_2 fragment = this.browsingFragment;
            if (!fragment.P0) {
                fragment.e1(true);
                return;
            }
            showBrowsingLayout(false, null);
        } else if (findViewById(R.id.webView).isShown()) {
            findViewById(R.id.webView).setVisibility(8);
            WebStreamSniffer webStreamSniffer = this.webStreamSniffer;
            if (webStreamSniffer != null) {
                webStreamSniffer.stop();
            }
            this.playerView.requestFocus();
            // return to the channel that was playing before the web view was opened
            int savedChannel = AppState.savedChannel;
            // A negative savedChannel means there is nothing to restore. selectedChannel is set
            // too, so it matches the channel being switched to.
            if (savedChannel >= 0 && savedChannel != AppState.currentChannel) {
                switchChannel(AppState.selectedChannel = AppState.savedChannel);
            }
            return;
        } else if (findViewById(R.id.epgBrowser).isShown()) {
            toggleEpg(false);
            // If the EPG is still shown after toggling, back stops here and focus stays on it.
            if (findViewById(R.id.epgBrowser).isShown()) {
                return;
            }
        } else if (!this.debugInfoLayout.isShown()) {
            return;
        } else {
            this.debugInfoLayout.setVisibility(8);
        }
        this.playerView.requestFocus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Context applicationContext = getApplicationContext();
        // The atomic getAndSet lets this block run only once per process, even when the activity
        // is recreated. It throws if the holder below was already initialized or already has an
        // initializer, so it must run before any time-zone lookup.
        if (!c.f.a.a_2.a.getAndSet(true)) {
            c.f.a.b_2 b_2Var = new c.f.a.b_2(applicationContext, "org/threeten/bp/TZDB.dat");
            if (h.d.a.y.h_2.a.get()) {
                throw new IllegalStateException("Already initialized");
            }
            if (!h.d.a.y.h_2.b.compareAndSet(null, b_2Var)) {
                throw new IllegalStateException("Initializer was already set, possibly with a default during initialization");
            }
        }
        // one-time settings migration when the upgrade marker changes
        try {
            this.preferences = getSharedPreferences(getApplication().getPackageName(), 0);
            SharedPreferences.Editor edit = this.preferences.edit();
            // A missing key reads as "", so a fresh install also runs this migration. The marker
            // is written last, so a failure before it makes the migration run again on the next
            // start.
            if (!"15".equals(this.preferences.getString("last_upgrade", ""))) {
                loadPreferences();
                AppState.legacyFlag = false;
                saveSettings();
                edit.putString("last_upgrade", "15");
                edit.commit();
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, ErrorLogger.newBuilder("Upgrade error: "), true);
        }
        Intent intent = new Intent(this, ScreenOffService.class);
        intent.setAction("org.galletor.ace.ScreenOffService");
        bindService(intent, this.screenOffConnection, Service.BIND_AUTO_CREATE);
        if (this.systemDialogWatcher == null) {
            this.systemDialogWatcher = new SystemDialogWatcher(this);
        }
        SystemDialogWatcher systemDialogWatcher = this.systemDialogWatcher;
        systemDialogWatcher.listener = AppUtils.defaultListener;
        // A new receiver is created on every onCreate. It is registered only when non-null and is
        // unregistered in onDestroy.
        systemDialogWatcher.receiver = systemDialogWatcher.new CloseDialogReceiver();
        SystemDialogWatcher systemDialogWatcher2 = this.systemDialogWatcher;
        SystemDialogWatcher.CloseDialogReceiver closeDialogReceiver = systemDialogWatcher2.receiver;
        if (closeDialogReceiver != null) {
            systemDialogWatcher2.context.registerReceiver(closeDialogReceiver, systemDialogWatcher2.filter);
        }
        AppUtils.logMessage(false, "App version: 1.2.372");
        StringBuilder u = ErrorLogger.newBuilder("Device info: ");
        JSONObject jSONObject = new JSONObject();
        try {
            Display defaultDisplay = getWindowManager().getDefaultDisplay();
            Display.Mode mode = defaultDisplay.getMode();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            defaultDisplay.getRealMetrics(displayMetrics);
            this.screenHeight = displayMetrics.heightPixels;
            // Diagonal in inches, rounded up. For example, 1920x1080 at 96 dpi on both axes gives
            // 20 and 11.25 inches, sqrt(526.56) = 22.95, so 23.
            int i = (int) Math.ceil(Math.sqrt(Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2.0d) + Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2.0d)));
            // Density is relative to 160 dpi, so a density of 2.0 gives 320.
            int i2 = (int) (displayMetrics.density * 160.0f);
            jSONObject.put("device_manufacturer", Build.MANUFACTURER);
            jSONObject.put("device_brand", Build.BRAND);
            jSONObject.put("device_model", Build.MODEL);
            jSONObject.put("device_board", Build.BOARD);
            jSONObject.put("device_hardware", Build.HARDWARE);
            jSONObject.put("real_screen_size_inches", i);
            jSONObject.put("real_screen_density_dpi", i2);
            jSONObject.put("real_screen_resolution", displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);
            jSONObject.put("diplay_mode_resolution", mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight());
            jSONObject.put("display_physical_resolution", mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight());
            jSONObject.put("display_mode_refresh_rate", mode.getRefreshRate());
            jSONObject.put("display_info", Build.DISPLAY);
            jSONObject.put("version_release", Build.VERSION.RELEASE);
            jSONObject.put("api_level", "" + Build.VERSION.SDK_INT);
            jSONObject.put("build_id", Build.ID);
        } catch (Exception e2) {
            ErrorLogger.logException(e2, ErrorLogger.newBuilder("Error getting device info: "), true);
        }
        u.append(jSONObject.toString());
        AppUtils.logMessage(false, u.toString());
        AppUtils.logMessage(false, "Debug mode: false");
        AppUtils.logMessage(false, "FFMPEG available: " + FfmpegLibrary.b());
        // Density and theme are applied before super.onCreate and setContentView so that views
        // inflated below pick them up.
        applyDisplayDensity();
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AppState.cachePath = getCacheDir().getAbsolutePath();
        this.browsingFragment = (MainFragment) n().H(R.id.browsingFragment);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);
        this.statusText = (TextView) findViewById(R.id.textView);
        this.splashScreen = (FrameLayout) findViewById(R.id.splashScreen);
        this.channelInfoLayout = (LinearLayout) findViewById(R.id.tvChannelInfo);
        this.channelNameText = (TextView) findViewById(R.id.tvChannelName);
        this.clockText = (TextView) findViewById(R.id.tvClock);
        this.epgChannelNameText = (TextView) findViewById(R.id.tvEpgChannelName);
        this.epgClockText = (TextView) findViewById(R.id.tvEpgClock);
        this.programmeTitleText = (TextView) findViewById(R.id.tvProgTitle);
        this.programmeProgressBar = (ProgressBar) findViewById(R.id.pbProgramme);
        this.statsText = (TextView) findViewById(R.id.tvStats);
        this.debugText = (TextView) findViewById(R.id.tvDebug);
        this.debugInfoLayout = (LinearLayout) findViewById(R.id.debugInfo);
        this.debugInfoLayout.setVisibility(8);
        PlayerView playerView = (PlayerView) findViewById(R.id.videoView);
        this.playerView = playerView;
        playerView.setOnClickListener(new RefreshClickListener(this));
        this.playerView.setOnLongClickListener(new LongClickToggleListener(this));
        this.playerView.setOnKeyListener(new KeyHandler(this));
        // The cookie manager is static, so it is installed as the default handler once, while
        // stored cookies are cleared on every onCreate.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }
        cookieManager.getCookieStore().removeAll();
        try {
            // Cache size is 52428800 bytes, which is 50 MiB. A failed install is only logged and
            // requests continue without a cache.
            HttpResponseCache.install(new File(getCacheDir(), "http"), 52428800L);
        } catch (IOException e3) {
            AppUtils.logMessage(true, "HTTP response cache installation failed:" + e3);
        }
        // find the first non-loopback IPv4 address of the active network
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService("connectivity");
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // finishAffinity does not return, so the rest of onCreate still runs after this toast.
            // The web server step below is skipped only if localIp is still empty.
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
                boolean z = address instanceof Inet4Address;
                // Only the first IPv4 address that is not loopback is taken, and IPv6 addresses
                // are skipped. If none is found, localIp and localIpBytes keep their previous
                // values.
                if (z && !address.isLoopbackAddress() && z) {
                    AppState.localIp = address.getHostAddress();
                    AppState.localIpBytes = address.getAddress();
                    break;
                }
            }
        } catch (Exception e4) {
            Exception exc = e4;
            exc.printStackTrace();
            showToastText(getString(R.string.toast_no_network), true, true);
            finishAffinity();
        }
        // start the local web server and announce it over mDNS
        if (!AppState.localIp.isEmpty() && !WebServer.running) {
            String str = AppState.localIp;
            String str2 = AppState.cachePath;
            try {
                AppUtils.logMessage(false, "Starting web server...");
                WebServer.running = true;
                // Port 8000 is repeated in the mDNS service info below. Change both together or
                // the announced port will not match the server.
                WebServer.configure(str, 8000, str2);
                new WebServer(this, WebServer.hostName, WebServer.port).start();
                AppUtils.logMessage(false, "Web server Started, " + WebServer.hostName + ":" + WebServer.port);
                try {
                    // The mDNS instance and service info are created once and then reused.
                    // Registration errors are only logged, and the web server keeps running.
                    if (WebServer.jmdnsService == null) {
                        InetAddress byAddress = InetAddress.getByAddress("astvweb", AppState.localIpBytes);
                        // reading this field makes sure d.a.a_2 is initialized first
                        int i3 = d.a.a_2.c_4;
                        WebServer.jmdnsService = new d.a.g.m(byAddress, (String) null);
                    }
                    WebServer.jmdnsService.M("_astvweb._tcp.local.", new HttpRequest());
                    if (WebServer.serviceInfo == null) {
                        WebServer.serviceInfo = d_2.c("_astvweb._tcp.local.", "astvweb", 8000, "port=8000");
                    }
                    WebServer.jmdnsService.N(WebServer.serviceInfo);
                } catch (Exception e6) {
                    AppUtils.logMessage(true, "JMDNS: Error registering service: " + e6.toString());
                    e6.printStackTrace();
                }
            } catch (Exception e5) {
                WebServer.running = false;
                ErrorLogger.logException(e5, ErrorLogger.newBuilder("Web server start failed: "), true);
            }
        }
        try {
            // Flag 1 lists all codecs, not only the regular ones. The flag is set if any codec
            // supports tunneled playback for any type, and it is never reset here.
            MediaCodecList mediaCodecList = new MediaCodecList(1);
            for (int i4 = 0; i4 < mediaCodecList.getCodecInfos().length; i4++) {
                for (int i5 = 0; i5 < mediaCodecList.getCodecInfos()[i4].getSupportedTypes().length; i5++) {
                    if (mediaCodecList.getCodecInfos()[i4].getCapabilitiesForType(mediaCodecList.getCodecInfos()[i4].getSupportedTypes()[i5]).isFeatureSupported("tunneled-playback")) {
                        AppState.tunnelingSupported = true;
                    }
                }
            }
        } catch (Exception e7) {
            ErrorLogger.logException(e7, ErrorLogger.newBuilder("Error checking media codec tunneling capability: "), true);
        }
        try {
            TimeZone timeZone = TimeZone.getDefault();
            ActivityCallbackStub activityCallbackStub = new ActivityCallbackStub(this);
            // The time sync runs on its own thread so its network I/O stays off the main thread.
            new Thread(new NtpTimeSyncTask(activityCallbackStub, timeZone)).start();
        } catch (Exception e8) {
            Exception exc2 = e8;
            ErrorLogger.logExceptionMessage(exc2, ErrorLogger.newBuilder("Error setting timeShift: "), true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SystemDialogWatcher systemDialogWatcher = this.systemDialogWatcher;
        if (systemDialogWatcher != null) {
            SystemDialogWatcher.CloseDialogReceiver closeDialogReceiver = systemDialogWatcher.receiver;
            if (closeDialogReceiver != null) {
                // This undoes the registerReceiver from onCreate so the destroyed activity's
                // context does not keep the receiver.
                systemDialogWatcher.context.unregisterReceiver(closeDialogReceiver);
            }
        }
        if (this.serviceBound) {
            // The service's back reference is cleared before unbinding so the service no longer
            // holds the destroyed activity.
            this.screenOffService.activity = null;
            unbindService(this.screenOffConnection);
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
}
