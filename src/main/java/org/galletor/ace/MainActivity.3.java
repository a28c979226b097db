package org.galletor.ace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import b.l.b.p;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import c.e.a.a.b2;
import c.e.a.a.d2;
import c.e.a.a.e1;
import c.e.a.b.g.e_2;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import app.core.MainSignInFailureListener;
import app.core.ChannelList;
import app.core.ResetCancelListener;
import app.core.ResetClickListener;
import app.core.FragmentState;
import app.core.BackupImportListener;
import app.core.AppState;
import app.core.AppUtils;
import app.core.EpgManager;
import app.core.Marker;
import app.core.SignInSuccessListener;
import app.core.PlayerState;

import java.net.CookieManager;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends p implements
        PopupMenu.OnMenuItemClickListener,
        Marker {

    private static final int REQUEST_SIGN_IN = 10001;
    private static final int REQUEST_PREF 	= 10002;
    private static final int REQUEST_TITLES = 10003;
    private final static int REQUEST_PREF2  = 10004;
    private static final int REQUEST_CODE_SIGN_IN = 10005;
    private static final int REQUEST_PICK = 10007;
    private static final int REQUEST_INSTALL_APK = 10009;

    public static final CookieManager cookieManager = new CookieManager();
    public TextView infoTextView;
    public boolean screenOffServiceBound;
    public LinearLayout epgLayout;
    public TextView statusTextView;
    public ListView channelList;
    public JSONArray channelArray;
    public PlayerState playerState;
    public c.e.a.b.a.a.d.a_2 epgClient;
    public b2 player;
    public b2 radioPlayer;
    public PlayerEventListener playerEventListener;
    public RadioEventListener radioEventListener;
    public EpgManager knownList;
    public RequestQueue mQueue;
    public String lastUrl;
    public String lastTitle;
    public ScreenOffService screenOffService;
    public TextView mTitleView;
    public String expiryDate = "";
    public PlayerView mVideoView = null;
    public boolean isBusy = false;
    public int scrollPos = 0;
    public final FragmentState listState = new FragmentState();
    public int currRetry = 0;
    public long lastNtf = -1L;
    public boolean dialogShown = false;
    public final FragmentState groupState = new FragmentState();
    public final d2.b_2 timelinePeriod = new d2.b_2();
    public final FragmentState epgState = new FragmentState();
    public final FragmentState menuState = new FragmentState();

    public static class ToastVisibility {

        public static boolean isToastVisible(){
            try {
                return ToastVisibility.toast!=null
                        && ToastVisibility.toast.getView()!=null
                        && AppUtils.isActivityAlive(ToastVisibility.toast.getView().getContext())
                        && ToastVisibility.toast.getView().getWindowVisibility() == View.VISIBLE;
            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }

        public static Toast toast = null;
        public static boolean isActive = false;
    }

    public void requestBackendAuth(){
        //without a sign-in token and account id only the local state is refreshed
        if (AppState.playlistName==null || AppState.channelName==null
                ||AppState.playlistName.isEmpty() || AppState.channelName.isEmpty()){
            showStatusToast();
            refreshPlayback(true);
            return;
        }
        AppUtils.logMessage(false, "Requesting backend auth...");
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
                            reply = new JSONObject(c.e.a.c.a_2.z(reply.getString("authresp"), AppState.channelName));
                            String mid = reply.getString("id");
                            String mcn = reply.getString("token");
                            String authFlag = reply.getString("status");
                            String days = reply.getString("days_left");
                            String msg = "";
                            if (reply.has("message"))
                                msg = reply.getString("message");
                            AppState.authMessage = msg;
                            AppState.authorized = AppState.channelName.equals(mid) && AppState.playlistName.equals(mcn)
                            && authFlag.equalsIgnoreCase("authorized");
                            AppState.pendingCount = Integer.parseInt(days);
                            AppState.authStatus = authFlag;
                            Date currentDate = new Date();

                            //cache the expiry date for offline checks
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(currentDate);
                            calendar.add(Calendar.DATE, AppState.pendingCount);
                            Date newDate = calendar.getTime();
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            expiryDate = c.e.a.c.a_2.D(dateFormat.format(newDate), mid);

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
                                    if (shType.equalsIgnoreCase("playlist"))
                                        shTitle = getString(R.string.dialog_message_accept_playlist, shFrom);
                                    if (shType.equalsIgnoreCase("settings"))
                                        shTitle = getString(R.string.dialog_message_accept_settings, shFrom);

                                    AppState.menuEnabled = false;
                                    //ask user for confirmation to accept
                                    AlertDialog.Builder sharedImportDialog = new AlertDialog.Builder(MainActivity.this)
                                            .setTitle(shTitle)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(R.string.btn_yes, new BackupImportListener(this, shType, shPayload))
                                            .setNegativeButton(R.string.btn_no, new ResetClickListener(this))
                                            .setOnCancelListener(new ResetCancelListener(this));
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
                                String decrypted = c.e.a.c.a_2.z(expiryDate, AppState.channelName);
                                Date expiration = new SimpleDateFormat("yyyy-MM-dd").parse(decrypted);
                                AppState.authorized = !decrypted.isEmpty() && currentDate.before(expiration);
                                if (AppState.authorized) {
                                    long diff = expiration.getTime() - currentDate.getTime();
                                    AppState.pendingCount = (int)TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
                                    AppState.authStatus = "authorized";
                                }
                            } catch (Exception expiredError) {
                                AppState.authorized = false;
                            }
                        }
                        AppUtils.logMessage(false, "Backend auth status: " + AppState.authStatus);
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
                            String decrypted = c.e.a.c.a_2.z(expiryDate, AppState.channelName);
                            Date expiration = new SimpleDateFormat("yyyy-MM-dd").parse(decrypted);
                            AppState.authorized = !decrypted.isEmpty() && currentDate.before(expiration);
                            if (AppState.authorized) {
                                long diff = expiration.getTime() - currentDate.getTime();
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
                    data = c.e.a.c.a_2.D(js.toString(),AppState.channelName);
                }catch (Exception ex) {
                    AppUtils.logMessage(true, "Error preparing backend auth params: " + ex.toString());
                }
                params.put("data", data);
                return params;
            }

            @Override
            public byte[] getBody() {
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
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 3, 0.0F));
        mQueue.add(jsonRequest);
    }

    public final void restoreBackup(JSONObject restored, String message){
        if (!message.isEmpty())
            showToastText(message, true, true);
        setBufferingVisible(true, getString(R.string.message_pb_backup_loading));
        try {
            if (restored.has("favorites")) {
                //cache favorite IDs
                String favs = restored.getString("favorites");
                favs=favs.substring(1,favs.length()-1);
                AppState.favoriteIds = new HashSet<>(Arrays.asList(favs.split(", ")));
            }
            if (restored.has("parent_lock")) {
                String known = restored.getString("parent_lock");
                known=known.substring(1,known.length()-1);
                AppState.knownUrls = new HashSet<>(Arrays.asList(known.split(", ")));
            }
            if (restored.has("pl_data")) {
                AppState.channels = restored.getJSONArray("pl_data");
                cleanPlaylistData();
                // Add playlist add menu item
                AppState.channels.put(new JSONObject("{\"name\":\"" + getString(R.string.playlist_add) + "\",\"url\":\"\"}"));
            }
            if (restored.has("frame_rates"))
                AppState.epgCache = restored.getJSONObject("frame_rates");
            if (restored.has("url_override"))
                AppState.prefs = restored.getJSONObject("url_override");
            if (restored.has("found_channels"))
                AppState.categories = restored.getJSONArray("found_channels");
            if (restored.has("ace_links"))
                AppState.favorites = restored.getJSONArray("ace_links");
            if (restored.has("web_pages"))
                AppState.history = restored.getJSONArray("web_pages");
            if (restored.has("internet_radios"))
                AppState.backups = restored.getJSONArray("internet_radios");
            if (restored.has("ace_result"))
                AppState.groups = restored.getJSONArray("ace_result");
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
                AppState.stallTimeoutMs = restored.getInt("stall_timeout");
            if (restored.has("must_reborn"))
                AppState.mustReborn = restored.getBoolean("must_reborn");
            AppState.menuEnabled = AppState.mustReborn;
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
                AppState.options = restored.getJSONObject("category_rename");
            if (restored.has("channel_rename"))
                AppState.streamInfo = restored.getJSONObject("channel_rename");
            if (restored.has("category_change"))
                AppState.engineConfig = restored.getJSONObject("category_change");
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
                AppState.showWebView = restored.getBoolean("show_webview");
            if (restored.has("use_frame_rate"))
                AppState.fadeLevel = (float) restored.getDouble("use_frame_rate");
            if (restored.has("use_optimized_ace_load"))
                AppState.useOptimizedAceLoad = restored.getBoolean("use_optimized_ace_load");
            if (restored.has("sort_before_rename"))
                AppState.sortBeforeRename = restored.getBoolean("sort_before_rename");
            if (restored.has("transport_mode"))
                AppState.idType = restored.getString("transport_mode");
            if (restored.has("read_timeout"))
                AppState.startDelayMs = restored.getInt("read_timeout");
            if (restored.has("parent_pwd"))
                AppState.proxyHost = restored.getString("parent_pwd");
            if (restored.has("unlock_attempts"))
                AppState.retryCount = restored.getInt("unlock_attempts");
            if (restored.has("transport_cache"))
                AppState.bufferKb = restored.getInt("transport_cache");
            if (restored.has("use_okhttp_cache"))
                AppState.useOkhttpCache = restored.getBoolean("use_okhttp_cache");
            saveSettings();
            checkEngine();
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

    public final void restartPlayer(b2 player, boolean clear) {
        if (player != null) {
            if (player.equals(this.player) && ChannelList.channels!=null && AppState.scrollPos<ChannelList.channels.size()) {
                setBufferingVisible(true, getString(R.string.message_pb_loading, ChannelList.channels.get(AppState.scrollPos).name));
            }
            e1 item = player.a();
            player.h0(clear);
            if (item!=null)
                player.b(item, clear);
            player.d();
        }
    }

    public final void resetAltPlayer(){
        if (radioPlayer==null)
            return;
        e1 item = radioPlayer.a();
        if (item!=null) {
            radioPlayer.h0(true);
            radioPlayer.b(item, true);
            radioPlayer.d();
            radioPlayer.f(true);
        }
    }

    public void fetchGoogleToken(Runnable successCallback){
        if (AppState.playServicesAvailable && AppUtils.isActivityAlive(this)) {
            try {
                c.e.a.b.g.l<GoogleSignInAccount> task = epgClient.c();
                SignInSuccessListener successListener = new SignInSuccessListener(this, successCallback);
                Executor executor = e_2.a;
                task.b.a(new c.e.a.b.g.h_2<>(executor, successListener));
                task.e();
                MainSignInFailureListener failureListener = new MainSignInFailureListener(this);
                task.b.a(new c.e.a.b.g.f_2<>(executor, failureListener));
                task.e();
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
        AppState.menuEnabled = AppState.mustReborn;
        if (requestCode == REQUEST_SIGN_IN) {
            c.e.a.b.a.a.d.b_2 signInResult;
            if (result == null) {
                signInResult = new c.e.a.b.a.a.d.b_2(null, Status.e);
            } else {
                Status status = result.getParcelableExtra("googleSignInStatus");
                GoogleSignInAccount account = result.getParcelableExtra("googleSignInAccount");
                if (account == null) {
                    signInResult = new c.e.a.b.a.a.d.b_2(null, status == null ? Status.e : status);
                } else {
                    signInResult = new c.e.a.b.a.a.d.b_2(account, Status.c_4);
                }
            }
            GoogleSignInAccount signedInAccount = signInResult.d;
            c.e.a.b.g.l<GoogleSignInAccount> task;
            if (signInResult.c.p() && signedInAccount != null) {
                task = new c.e.a.b.g.l<>();
                task.d(signedInAccount);
            } else {
                c.e.a.b.c.j.b_2 signInError = c.e.a.b.b.a_2.q(signInResult.c);
                task = new c.e.a.b.g.l<>();
                task.c(signInError);
            }
            try {
                onSignInResult(task.a(c.e.a.b.c.j.b_2.class));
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

}
