package org.galletor.ace;

import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.exoplayer2.ui.PlayerView;
import c.e.a.a.d2;
import app.core.ChannelSelectRunnable;
import app.core.EpgLoadTask;
import app.core.MainRefreshRunnable;
import app.core.MainConditionalRunnable;
import app.core.Channel;
import app.core.ChannelList;
import app.core.DelayedTaskScheduler;
import app.core.PlaylistLoadTask;
import app.core.RadioChannelLabelTask;
import app.core.AcceptAllFilter;
import app.core.AppState;
import app.core.RadioTrackListener;
import app.core.AppUtils;
import app.core.EpgManager;
import app.core.OnViewGestureListener;
import app.core.EpgCacheReset;
import app.core.PlaylistResponseCallback;
import app.core.SystemDialogWatcher;
import app.core.CacheManager;
import app.core.RadioLoadErrorListener;

import java.net.CookieManager;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements PopupMenu.OnMenuItemClickListener, OnViewGestureListener {

    public static final int MAX_UNLOCK_ATTEMPTS = 5;

    public static final String CONTENT_TYPE_WEBPAGE = "webpage";

    public static final String ID_ACESTREAM_PREFIX = "acestream://";
    public static final String ID_INFOHASH_PREFIX = "infohash://";

    public static final boolean PREF_VALUE_TRUE = true;

    public static final String API_SHARE = "https://astv.example/astv_api/share";

    public static final CookieManager cookieManager = new CookieManager();
    public final DelayedTaskScheduler callbacksA = new DelayedTaskScheduler();
    public final DelayedTaskScheduler callbacksB = new DelayedTaskScheduler();
    public SimpleExoPlayer secondaryPlayer;
    public RequestQueue requestQueue;
    public final d2.b_2 playerListener = new d2.b_2();
    public final DelayedTaskScheduler backgroundGate = new DelayedTaskScheduler();
    public EpgManager adapterHolder;

    public MainPlaybackListener playbackListener;
    public CacheManager playbackController;

    public PlayerView playerView = null;

    public TextView titleView;
    public ListView channelList;
    public SimpleExoPlayer player;
    public SimpleExoPlayer radioPlayer;
    public ReloadListener pendingDialogHandler;
    public String lastTitle;
    public String lastUrl;
    public TextView channelNameView;
    public boolean blocked = false;
    public int statusCode = 0;

    public SharedPreferences prefs = null;
    public boolean isPlayerActive = false;
    public SystemDialogWatcher activityState = null;
    public boolean dialogShown;

    public static class ToastVisibility {
        public static Toast currentToast;
        public static boolean toastPending;

        /**
         * True only when the toast has a view, its context's activity is still alive, and its
         * window is visible. Any exception counts as not visible.
         */
        public static boolean isToastVisible() {
            boolean result = false;
            try {
                if (currentToast != null) {
                    if ((currentToast.getView() != null) && AppUtils.isActivityAlive(currentToast.getView().getContext())) {
                        if (currentToast.getView().getWindowVisibility() == View.VISIBLE) {
                            result = true;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    public final void uploadShare(String userInfo, String jsonData) {
        setBufferingVisible(true, getString(R.string.message_pb_share_upload));
        // A value without "@" gets a fixed mail domain appended.
        if (!userInfo.contains("@")) {
            userInfo += "@gmail.com";
        }
        JSONObject encoded = new JSONObject();
        try {
            encoded.put("email", userInfo);
            encoded.put("data", new JSONObject(jsonData));
            // The JSON is encoded as URL-safe Base64 without NO_WRAP, so the encoder inserts line
            // breaks and padding. Both are percent-encoded again in getBody. Example: 100 bytes of
            // JSON give 136 Base64 characters plus line breaks.
            String base64Data = new String(Base64.encode(encoded.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE), StandardCharsets.UTF_8);
            // Copied because userInfo is reassigned above, so the anonymous listener cannot
            // capture it directly.
            String emailAddress = userInfo;
            Request<String> request = new StringRequest(Request.Method.POST, API_SHARE, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    String readResponse = response;
                    setBufferingVisible(false, "");
                    // The reply is compared ignoring case. Replies other than "ok" and "not_found"
                    // are shown to the user verbatim.
                    if (readResponse.equalsIgnoreCase("ok")) {
                        showToastText(getString(R.string.toast_share_upload_success), false, true);
                    } else if (readResponse.equalsIgnoreCase("not_found")) {
                        showToastText(getString(R.string.toast_share_unf, emailAddress), true, true);
                    } else {
                        showToastText(getString(R.string.toast_share_process_error, readResponse), true, true);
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
                    StringBuilder encodedParams = new StringBuilder();
                    try {
                        boolean firstParam = true;
                        // getParams() builds a new HashMap on every call, so the order of "token"
                        // and "share" in the body is not fixed.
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
                    // Every key and value has already been percent-encoded, so the body is ASCII
                    // and the default charset of getBytes() does not change the bytes. If encoding
                    // fails part-way, whatever was appended so far is sent.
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
            // 20 s timeout, 3 retries, and a backoff multiplier of 0, so every attempt keeps the
            // 20 s timeout: at most 4 attempts, about 80 s in total.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 0.0F));
            requestQueue.add(request);
        } catch (Exception e) {
            setBufferingVisible(false, "");
            showToastText(getString(R.string.toast_share_upload_error), true, true);
            AppUtils.logMessage(true, "Error uploading share:" + e);
        }
    }

    public void loadEpgForPlaylist() {
        String epgUrl;
        try {
            // An index that is not found makes getJSONObject throw, which falls back to
            // searchText.
            int idx = findPlaylistIndex(AppState.playlistUrl);
            JSONObject item = AppState.channels.getJSONObject(idx);
            if (item.has("epg")) {
                epgUrl = item.getString("epg");
            } else {
                epgUrl = AppState.searchText;
            }
        } catch (Exception e) {
            epgUrl = AppState.searchText;
            AppUtils.logMessage(true, "Error getting playlist EPG URL: " + e.getMessage());
        }
        // Precedence: the playlist's own "epg" entry, then searchText, then AppState.epgUrl. If
        // all three are empty, no EPG is loaded.
        if (epgUrl.isEmpty()) {
            epgUrl = AppState.epgUrl;
        }
        if (!epgUrl.isEmpty()) {
            String epgKey = c.e.a.c.a_2.a(epgUrl);

            try {
                // Carry the channel renames stored under the old EPG key over to the new one
                if (AppState.streamInfo != null) {
                    if (!AppState.currentChannel.isEmpty()) {
                        if (AppState.streamInfo.has(AppState.currentChannel)) {
                            // An entry that already exists under the new key is never overwritten.
                            if (!AppState.streamInfo.has(epgKey)) {
                                JSONObject epgChanInfo = AppState.streamInfo.getJSONObject(AppState.currentChannel);
                                AppState.streamInfo.put(epgKey, epgChanInfo);
                                saveSettings();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppUtils.logMessage(true, "Error transferring channel renames to new EPG URL: " + e);
            }

            // Set after the transfer, so the next call treats this key as the old one.
            AppState.currentChannel = epgKey;
            AppUtils.logMessage(false, "Loading EPG...");
            // The old manager is flagged and its queued requests are cancelled before it is
            // replaced. Its cache reset runs on a separate thread so this method does not wait for
            // it.
            if (adapterHolder != null) {
                adapterHolder.cancelled = true;
                try {
                    adapterHolder.requestQueue.cancelAll(AcceptAllFilter.INSTANCE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapterHolder.isLoaded = false;
                Thread t = new Thread(new EpgCacheReset(adapterHolder));
                t.start();
            }
            adapterHolder = new EpgManager(this, epgUrl);
            EpgLoadTask task = new EpgLoadTask(this);
            // Each call creates a new one-thread executor and runs the load task immediately.
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
            executor.setRemoveOnCancelPolicy(true);
            executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
            executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
            executor.setKeepAliveTime(0, TimeUnit.MILLISECONDS);
            executor.schedule(task, 0, TimeUnit.MILLISECONDS);
        }
    }

    public void loadSource(String name, String source) {
        setBufferingVisible(true, getString(R.string.message_pb_loading, name));
        // The check ignores case and also matches https. Any other source is loaded through
        // backgroundGate instead of Volley.
        if (source.toLowerCase().startsWith("http")) {
            Request<String> request = new StringRequest(0, source, new PlaylistResponseCallback(this, source), new RadioLoadErrorListener(this));
            requestQueue.add(request);
            // 5 s timeout with 3 retries at a fixed timeout: at most 4 attempts.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 0.0F));
        } else {
            Runnable task = new PlaylistLoadTask(this, source);
            backgroundGate.scheduleTask(task);
        }
    }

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
        // The new entry takes the row and pos of the current channel. This throws if scrollPos is
        // not a valid index.
        int row = ChannelList.channels.get(AppState.scrollPos).row;
        int pos = ChannelList.channels.get(AppState.scrollPos).pos;
        // Only one Ace link entry is kept: later links overwrite its URLs instead of adding
        // channels.
        int result = ChannelList.indexOfAceLink();
        if (result < 0) {
            String name = "Acestream";
            String type = "acelink";
            // The size before the add, which is the index the new entry gets.
            int idx = ChannelList.channels.size();
            ChannelList.channels.add(ChannelList.createChannel(this, type, name, name, idx, "Ace Link", "Ace Link", cover, cover, newLink, originalLink, group, lang, row, pos));
            result = ChannelList.indexOfAceLink();
        } else {
            ChannelList.channels.get(result).videoUrl = newLink;
            ChannelList.channels.get(result).originalVideoUrl = originalLink;
        }
        showBrowsingLayout(false, null);
        playChannel(result);
    }

    /**
     * Wraps by one step only. With 10 channels, 10 becomes 0 and -1 becomes 9, but 25 also becomes
     * 0, not 5.
     */
    public final void playChannel2(int pos) {
        if (ChannelList.channels == null) {
            return;
        }
        if (ChannelList.channels.isEmpty()) {
            return;
        }
        if (pos > ChannelList.channels.size() - 1) {
            pos = 0;
        }
        if (pos < 0) {
            pos = ChannelList.channels.size() - 1;
        }
        Channel r = ChannelList.channels.get(pos);

        // Locked channels ask for the unlock password; after five failed attempts only a reset unlocks them.
        Runnable checkPin = new ChannelSelectRunnable(this);
        // For these channels no state below is touched. From MAX_UNLOCK_ATTEMPTS failures on, the
        // dialog is skipped and checkPin runs directly.
        if (r.isFavorite() && !AppState.paused) {
            if (AppState.retryCount < MAX_UNLOCK_ATTEMPTS) {
                showInputDialog(this, getString(R.string.dialog_title_enter_unlock_password), "", new MainConditionalRunnable(this, pos, checkPin), checkPin);
            } else {
                showToast(R.string.toast_reset_to_unlock, true, true);
                checkPin.run();
            }
            return;
        }

        // Reset before the branch so that both the webpage path and the stream path record this
        // channel as the last one played.
        AppState.channelFlag = false;
        isPlayerActive = false;
        AppState.scrollPos = pos;
        saveLastChannel(r);

        if (r.type.equalsIgnoreCase(CONTENT_TYPE_WEBPAGE)) {
            setBufferingVisible(true, getString(R.string.message_pb_loading, r.name));
            updateDebugInfo();
            if (playbackController == null) {
                playbackController = new CacheManager(this);
            } else {
                playbackController.started = false;
            }

            // Direct m3u8 links play as they are unless the channel is selected. Otherwise
            // rootJson may map the page URL to a stream URL resolved earlier.
            if (r.videoUrl.toLowerCase().contains("m3u8") && !r.selected) {
                startPlayback(r.videoUrl);
            } else {
                if (AppState.rootJson.has(r.videoUrl)) {
                    try {
                        String videoUrl = AppState.rootJson.getString(r.videoUrl);
                        startPlayback(videoUrl);
                        return;
                    } catch (Exception e) {
                        // Fall back to resolving the page itself
                    }
                }
                playbackController.load(r.videoUrl);
            }
            return;
        }

        final String rawUrl = r.videoUrl;
        AppUtils.logMessage(false, "Raw url: " + rawUrl);

        final String url = AppUtils.toStreamUrl(rawUrl, AppState.streamMode);
        // Only URLs that point at the engine host are checked. The statuses "ok" and "searching"
        // let playback go ahead; any other status stops the player and shows the alert.
        if (url.toLowerCase().contains(AppState.engineHost.toLowerCase()) && !AppState.statusText.equalsIgnoreCase("ok") && !AppState.statusText.equalsIgnoreCase("searching")) {

            // The AceStream engine is not reachable: stop playback and tell the user
            setBufferingVisible(false, "");
            if (player != null) {
                player.a0();
            }

            String msg = getString(
                    R.string.alert_ace_engine_not_reachable,
                    AppState.engineHost + ":" + AppState.enginePort);

            Runnable refresher = new MainRefreshRunnable(this);
            AppUtils.showAlertDialog(this, "AceStream Engine Error", msg, true, refresher);
            return;
        }

        AppUtils.logMessage(false, "\nPlay Channel: loading " + ChannelList.channels.get(AppState.scrollPos).name + "...");
        setBufferingVisible(true, getString(R.string.message_pb_loading, ChannelList.channels.get(AppState.scrollPos).name));
        updateDebugInfo();
        player = AppUtils.createPlayer(this, player, url, playerView, playbackListener, PREF_VALUE_TRUE, false, false);

        AppUtils.logMessage(false, "Resetting flags...");
        AppState.streamFlag = false;
        startPlaybackWithRetry(player, callbacksA, false);
    }

    public final void playInternetRadio(String title, String url) {
        try {
            // The main player is stopped first. If it survives, it is muted below rather than
            // released.
            stopPlayer();

            radioPlayer = new SimpleExoPlayer.Builder(this, new DefaultRenderersFactory(this), new DefaultExtractorsFactory()).build();
            // One ReloadListener is shared by every radio player created here.
            if (pendingDialogHandler == null) {
                pendingDialogHandler = new ReloadListener();
            }
            radioPlayer.addListener(pendingDialogHandler);
            radioPlayer.k.add(new RadioTrackListener(this));
            radioPlayer.setMediaItem(new MediaItem.Builder().setUri(url).build(), true);
            scheduleUiTask(false, false);
            if (player != null) {
                player.setVolume(0.0F);
            }
            // playWhenReady is set before prepare, so playback starts as soon as enough is
            // buffered.
            radioPlayer.setPlayWhenReady(true);
            radioPlayer.prepare();
            showBrowsingLayout(false, new RadioChannelLabelTask(this, title));
        } catch (Exception e) {
            showToastText("Cannot play this internet radio track", true, true);
            AppUtils.logMessage(true, "Cannot play this internet radio track:" + e);
        }
    }

    // Play a webpage link
    public void addWebpageLink(String pageUrl, String originalLink) {
        int row = ChannelList.channels.get(AppState.scrollPos).row;
        int pos = ChannelList.channels.get(AppState.scrollPos).pos;
        String cover = "Webpage_Video";
        String group = "";
        String lang = "";

        // Only one webpage entry is kept; later links overwrite it.
        int result = ChannelList.indexOfWebpageVideo();
        if (result < 0) {
            String name = "Webpage";
            String type = CONTENT_TYPE_WEBPAGE;
            int idx = ChannelList.channels.size();
            // Unlike the parameter names suggest, videoUrl receives originalLink and
            // originalVideoUrl receives pageUrl; the same holds in the update branch.
            ChannelList.channels.add(ChannelList.createChannel(this, type, name, name, idx, "Webpage Video", "Webpage Video", cover, cover, originalLink, pageUrl, group, lang, row, pos));
            result = ChannelList.indexOfWebpageVideo();
        } else {
            ChannelList.channels.get(result).videoUrl = originalLink;
            ChannelList.channels.get(result).originalVideoUrl = pageUrl;
        }
        showBrowsingLayout(false, null);
        playChannel(result);
    }
}
