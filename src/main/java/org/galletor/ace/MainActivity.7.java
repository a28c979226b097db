package org.galletor.ace;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import b.l.b.p;

import c.e.a.a.b2;
import c.e.a.a.e1;
import c.e.a.a.h0;
import c.e.a.a.t2.f_2;
import com.google.android.exoplayer2.ui.PlayerView;

import app.common.log.util.ErrorLogger;
import app.media.data.util.EpgLoader;

import app.core.RadioDialogRunnable;
import app.core.EngineLanScanTask;
import app.core.ChannelRenameClickListener;
import app.core.ResetFlagCancelListener;
import app.core.PlaylistRenameClickListener;
import app.core.MainAdapterRefreshRunnable;
import app.core.RemoteKeyUnlockListener;
import app.core.Channel;
import app.core.DelayedTaskScheduler;
import app.core.DialogCancelRunnableListener;
import app.core.ResetFlagOnCancelListener2;
import app.core.Settings;
import app.core.CancelClickListener4;
import app.core.OkClickListener;
import app.core.EditPlaylistListener;
import app.core.AppUtils;
import app.core.ResetFrameRateCancelListener;
import app.core.SelectSourceClickListener;
import app.core.EpgManager;
import app.core.Marker;
import app.core.ItemAdder;
import app.core.EpgDetailFragment;

import java.net.CookieManager;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends p implements PopupMenu.OnMenuItemClickListener, Marker {

	public static final CookieManager cookieManager = new CookieManager();
	public ListView channelList;
	public FrameLayout playerContainer;
	public TextView emptyText;
	public TextView titleView;
	public TextView clockView;
	public TextView epgProgramView;
	public c.e.a.b.a.a.d.a_2 epgLoader;
	public MainFragment mainFragment;
	public EpgDetailFragment authState;
	public EpgManager adapterHolder;
	public String lastUrl;
	public String expiryDate = "";
	public String lastAutoBackupDate = "";
	public TextView epgChannelNameView;
	public PlayerView playerView = null;
	public b2 player;
	public b2 radioPlayer;
	public boolean favoritesOnly = false;
	public boolean epgVisible = false;
	public boolean blocked = false;
	public ReloadListener pendingDialogHandler;
	public ListView playlistView;
	public ListView backupView;
	public AlertDialog dialog = null;
	public boolean dialogShown;
	public SharedPreferences prefs = null;
	public boolean isPlayerActive = false;
	public long lastPlayTime = -1L;
	public boolean busy = false;
	public boolean pendingReady = false;
	public final DelayedTaskScheduler taskScheduler = new DelayedTaskScheduler();

	public Runnable pendingAction = null;

	public final DelayedTaskScheduler dialogTimer = new DelayedTaskScheduler();

	/**
	 * The permission is requested when the activity is not alive or READ_EXTERNAL_STORAGE is not
	 * granted (0 is PERMISSION_GRANTED). Only one action is kept, so a later call replaces an
	 * earlier pending one.
	 */
	public final void runWithStoragePermission(Runnable action) {
		if (!AppUtils.isActivityAlive(this) ||
				ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
			pendingAction = action;
			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
					101);
		} else {
			runOnUiThread(action);
		}
	}

	public final AlertDialog showJsonDialog(JSONArray jsonArray) {
		// Returns null for a null array or a dead activity. Otherwise the dialog is filled on the
		// UI thread with the menu disabled.
		if (jsonArray == null || !AppUtils.isActivityAlive(this)) return null;
		setBufferingVisible(false, "");
		AlertDialog dialog = new AlertDialog.Builder(this, R.style.WrapContentDialog).create();
		dialog.setOnCancelListener(ResetFrameRateCancelListener.instance);
		Settings.menuEnabled = false;
		runOnUiThread(new RadioDialogRunnable(this, dialog, jsonArray));
		return dialog;
	}

	/**
	 * Keeps only entries with a non-empty url. An entry without a "url" key throws, is logged and
	 * dropped. A null list becomes an empty array.
	 */
	public final void cleanPlaylistData() {
		// Keep only playlists that have a URL
		JSONArray cleanData = new JSONArray();
		if (Settings.channels != null) {
			for (int i = 0; i < Settings.channels.length(); i++) {
				try {
					if (!Settings.channels.getJSONObject(i).getString("url").isEmpty())
						cleanData.put(Settings.channels.getJSONObject(i));
				} catch (Exception ex) {
					ErrorLogger.logError(ex, new StringBuilder("Error cleaning playlist data: "), true);
				}
			}
		}
		Settings.channels = cleanData;
	}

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
			ErrorLogger.logException(ex, new StringBuilder("Error deleting cumulative playlist: "), true);
		}
		editor.commit();
	}

	public final void startLocalNetworkSearch() {
		// The LAN scan starts only when no dialog is shown and the engine status is not already
		// "ok".
		if (!dialogShown && !Settings.statusText.equalsIgnoreCase("ok")) {
			AppUtils.logMessage(true, "Starting AceStream search in local network...");
			dialogTimer.scheduleTask(new EngineLanScanTask(this));
		}
	}

	/**
	 * Returns "ok" only when "error" is JSON null or the string "null" and result.version is
	 * non-empty. Null or empty input gives "searching". A missing key throws and yields an error
	 * text, which is not "ok".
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
	 * The runnable below then schedules itself again every Settings.readTimeoutMs for as long as
	 * its condition holds.
	 */
	public final void startPlaybackWithRetry(final b2 target, final DelayedTaskScheduler scheduler, final boolean retry) {
		scheduler.cancelTask();
		scheduler.scheduleOnUi(this, new Runnable() {
			public int attempt = 0;

			@Override
			public void run() {
				h0 current = target;
				// Retries only while target is set, r() is false and no channel switch is in
				// progress. It also needs playback not yet started, or, when retry is true, the
				// activity not busy. If any of these fails, the loop stops.
				if (current != null && !current.r() && (!Settings.playbackStarted || (retry && !busy)) && !Settings.channelSwitching) {
					AppUtils.logMessage(false, (attempt == 0 ? "Starting" : "Retrying (" + attempt + ")") + " playback...");
					// The second argument is true only from the third run on. The log reads
					// "Starting" when attempt is 0, "Retrying (1)" when it is 1, and when it is 2
					// releasePlayer gets true.
					releasePlayer(target, attempt > 1);
					attempt++;
					scheduler.scheduleDelayed(MainActivity.this, this, Settings.readTimeoutMs);
					return;
				}
				// Stopping resets the counter, so the next loop started on this scheduler logs
				// "Starting" again.
				scheduler.cancelTask();
				attempt = 0;
			}
		});
	}

	/**
	 * Returns -1 unless radioPlayer exists, r() is true and its media item has b set. Errors also
	 * give -1.
	 */
	public final int findCurrentChannelIndex(JSONArray playlist) {
		int lastIndex = -1;
		try {
			if (radioPlayer != null && radioPlayer.r()) {
				e1 mediaItem = radioPlayer.a();
				if (mediaItem != null) {
					e1.g_2 localConfiguration = mediaItem.b;
					if (localConfiguration != null) {
						String url = localConfiguration.a.toString();
						// Find the current channel index in playlist
						lastIndex = EpgLoader.indexOf(playlist, "url", url);
					}
				}
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex, new StringBuilder("Error getting currently playing channel in radio playlist: "), true);
		}
		return lastIndex;
	}


	/**
	 * Returns the first entry whose url matches ignoring case, else -1. A null channel list
	 * throws, is logged and gives -1.
	 */
	public int findPlaylistIndex(String playlistUrl) {
		int playlistIndex = -1;
		try {
			int channelCount = Settings.channels.length();
			JSONObject channelItem;
			for(int i=0; i < channelCount; i++) {
				channelItem = Settings.channels.getJSONObject(i);
				if (channelItem.getString("url").equalsIgnoreCase(playlistUrl)) {
					return i;
				}
			}
		} catch (Exception ex) {
			ErrorLogger.logError(ex, new StringBuilder("EPG dialog preparation error: "), true);
		}
		return playlistIndex;
	}

	public final void stopPlayer() {
		pendingReady = false;
		if (radioPlayer != null) {
			radioPlayer.h0(true);
			radioPlayer.a0();
		}
	}

	public void playChannel(int index) {
		// Switching is refused while the playlist is still loading.
		if (Settings.loadPlaylistPending) {
			showToast(R.string.toast_channels_loading, false, true);
			return;
		}
		Settings.channelSwitching = true;
		index = adjustRadioIndex(index);
		if (player != null && player.r()) {
			Settings.selectedIndex = Settings.scrollPos;
		}
		// 8 is View.GONE.
		findViewById(R.id.epgInfo).setVisibility(8);
		openChannel(index);
	}

	/**
	 * Does nothing when the names match ignoring case, either name is empty, or there are no
	 * favorites. The cumulative playlist is also not copied then. Returns true only when the
	 * default playlist equals the old name.
	 */
	public final boolean renamePlaylist(String oldPlName, String newPlName) {
		boolean updateAutoStartUrl;
		
		updateAutoStartUrl = false;
		if (!oldPlName.equalsIgnoreCase(newPlName) && !oldPlName.isEmpty() && !newPlName.isEmpty() && !Settings.favoriteKeys.isEmpty()) {
			// Updating favorites
			String oldUrlPrefix = EpgLoader.hashKey(oldPlName.toLowerCase()) + "_";
			String newUrlPrefix = EpgLoader.hashKey(newPlName.toLowerCase()) + "_";
			// Save new cumulative playlist
			savePlaylistCache(newPlName, loadCumulativePlaylist(oldPlName).replace(oldPlName, newPlName));
			// Updating old URLs where necessary
			HashSet<String> adjustedFavorites = new HashSet<>();
			String cacheKey;
			for (String oldKey : Settings.favoriteKeys) {
				// Favorite keys are prefixed with the hash of the lowercased playlist name plus
				// "_". Only keys with the old prefix are moved.
				cacheKey = oldKey.startsWith(oldUrlPrefix) ? oldKey.replace(oldUrlPrefix, newUrlPrefix) : oldKey;
				adjustedFavorites.add(cacheKey);
			}
			Settings.favoriteKeys.clear();
			Settings.favoriteKeys.addAll(adjustedFavorites);
			// Was the renamed playlist the default one?
			updateAutoStartUrl = Settings.playlistUrl.equalsIgnoreCase(oldPlName);
		}
		return updateAutoStartUrl;
	}

	/**
	 * The name dialog is shown first. The URL builder is only handed to its OK listener and is not
	 * shown here.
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
		urlBuilder.setNegativeButton(getString(R.string.btn_cancel), OkClickListener.instance);
		// Offer an AceStream URL when the engine is available
		if (Settings.statusText.equalsIgnoreCase("ok") && Settings.aceUrlEnabled) {
			urlBuilder.setNeutralButton(getString(R.string.btn_ace_url), new SelectSourceClickListener(this, playlistName, playlistUrl));
		}
		urlBuilder.setOnCancelListener(ResetFlagOnCancelListener2.instance);
		final AlertDialog.Builder nameBuilder = new AlertDialog.Builder(this);
		nameBuilder.setTitle(getString(R.string.dialog_title_playlist_name));
		final EditText nameInput = new EditText(this);
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		if (playlistName.isEmpty()) {
			// The default name counts every entry, including the "add" entry, e.g. three entries
			// give "playlist_3".
			nameInput.setText("playlist_" + Settings.channels.length());
		} else {
			nameInput.setText(playlistName);
		}
		nameBuilder.setView(nameInput);
		nameBuilder.setPositiveButton(getString(R.string.btn_ok), new PlaylistRenameClickListener(this, nameInput, urlBuilder));
		nameBuilder.setNegativeButton(getString(R.string.btn_cancel), CancelClickListener4.instance);
		nameBuilder.setNeutralButton(getString(R.string.btn_from_file), new ChannelRenameClickListener(this, playlistUrl));
		nameBuilder.setOnCancelListener(ResetFlagCancelListener.instance);
		Settings.menuEnabled = false;
		nameBuilder.show();
	}

	public void restartApp() {
		AppUtils.logMessage(true, "App rebirth triggered, restarting...");
		// Settings are saved first so they survive finishAffinity closing this task's activities.
		saveSettings();
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finishAffinity();
	}

	/**
	 * There are no buttons. OK runs only through the key listener, and cancel through the cancel
	 * listener.
	 */
	public void showInputDialog(Context context, String title, String message, final Runnable onOk, final Runnable onCancel) {
			Settings.menuEnabled = false;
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

	public final void updatePlaylistSelector() {
		// The refresh is posted only once the playlist view has an adapter.
		boolean listExists = playlistView != null && playlistView.getAdapter() != null;
		if(listExists) {
		try {
			runOnUiThread(new MainAdapterRefreshRunnable(this));
		} catch (Exception ex) {
			ErrorLogger.logException(ex, new StringBuilder("Error updating playlist selector: "), true);
		}
		}
	}

	public boolean isBrowsingVisible() {
		return findViewById(R.id.browsingLayout).getVisibility() == View.VISIBLE;
	}

	public static class ToastVisibility {

		public static Toast currentToast;
		public static boolean toastPending = false;

		/**
		 * True only when the toast's view exists, its context is alive and its window is visible.
		 * Any exception gives false.
		 */
		public static boolean isToastVisible() {
			boolean visible = false;
			try {
				if(currentToast != null && currentToast.getView() != null) {
					if(AppUtils.isActivityAlive(currentToast.getView().getContext())) {
						visible = true;
						if (currentToast.getView().getWindowVisibility() != View.VISIBLE) {
							visible = false;
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return visible;
		}
	}

	/**
	 * Merges cached categories into processedChannels in place and returns it. For a category
	 * present in both, the cached items are appended and the result deduplicated. A category found
	 * only in the cache is copied over as is. An empty cache string returns processedChannels
	 * unchanged.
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
							// Removed and then put back below, so the category now holds the
							// deduplicated array.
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
				ErrorLogger.logException(ex, new StringBuilder("Error joining channels: "), true);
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
			ErrorLogger.logException(ex, new StringBuilder("Error loading cumulative playlist: "), true);
			result = "";
		}
		return result;
	}

	public void loadPreferences() {
		// Any parse failure in this block skips every later assignment in it. Those settings then
		// keep their previous values.
		prefs = getSharedPreferences(getApplication().getPackageName(), MODE_PRIVATE);
		String json = "";
		try {
			json = prefs.getString("pl_data", "");
			if (json == null || json.isEmpty()) {
				Settings.channels = new JSONArray();
				// With nothing stored, a single demo playlist is used so the list is never empty.
				Settings.channels.put(new JSONObject("{\"name\":\"test_playlist\",\"url\":\"https://demo.example/api/playlist/demo.m3u\"}"));
			} else {
				Settings.channels = new JSONArray(json);
			}
			// Cleanup must run before the "add" entry is appended. That entry has an empty url,
			// and cleanPlaylistData would drop it.
			cleanPlaylistData();
			String add_caption = getString(R.string.playlist_add);
			Settings.channels.put(new JSONObject("{\"name\":\"" + add_caption + "\",\"url\":\"\"}"));
			json = prefs.getString("url_override", "");
			if (json != null && !json.isEmpty()) {
				Settings.prefs = new JSONObject(json);
			} else {
				Settings.prefs = new JSONObject();
			}
			json = prefs.getString("frame_rates", "");
			if (json != null && !json.isEmpty()) {
				Settings.epgCache = new JSONObject(json);
			} else {
				Settings.epgCache = new JSONObject();
			}
			json = prefs.getString("found_channels", "");
			if (json != null && !json.isEmpty()) {
				Settings.categories = new JSONArray(json);
			} else {
				Settings.categories = new JSONArray();
			}

			//Then load AceStream links
			json = prefs.getString("ace_links", "");
			if (json != null && !json.isEmpty()) {
				Settings.favorites = new JSONArray(json);
			} else {
				Settings.favorites = new JSONArray();
			}
			//Then load web pages
			json = prefs.getString("web_pages", "");
			if (json != null && !json.isEmpty()) {
				Settings.history = new JSONArray(json);
			} else {
				Settings.history = new JSONArray();
			}
			//Then load radio stations
			json = prefs.getString("internet_radios", "");
			if (json != null && !json.isEmpty()) {
				Settings.backups = new JSONArray(json);
			} else {
				Settings.backups = new JSONArray();
			}
			//Then load AceStream results
			json = prefs.getString("ace_result", "");
			if (json != null && !json.isEmpty()) {
				Settings.groups = new JSONArray(json);
			}
			//Then load category renames
			json = prefs.getString("category_rename", "");
			if (json != null && !json.isEmpty()) {
				Settings.options = new JSONObject(json);
			}
			//Then load channel renames
			json = prefs.getString("channel_rename", "");
			if (json != null && !json.isEmpty()) {
				Settings.streamInfo = new JSONObject(json);
			}
			//Then load category changes
			json = prefs.getString("category_change", "");
			if (json != null && !json.isEmpty()) {
				Settings.engineConfig = new JSONObject(json);
			}

		} catch (Exception ex) {
			ErrorLogger.logError(ex, new StringBuilder("Playlist load error: "), true);
		}
		// These scalar settings are read outside the try, so they load even when the JSON parsing
		// above failed.
		Settings.playlistUrl = prefs.getString("pl_default", "");
		Settings.engineHost = prefs.getString("acestream_host", "127.0.0.1");
		Settings.enginePort = prefs.getString("acestream_port", "6878");
		Settings.aceClientSearch = prefs.getBoolean("ace_client_search", Settings.aceClientSearch);
		try {
			String lastChannel = prefs.getString("last_channel", "");
			Settings.settingsJson = new JSONObject(lastChannel);
		} catch (Exception ex) {
			Settings.settingsJson = new JSONObject();
		}
		Settings.favoriteKeys = new HashSet<>();
		Set<String> favoriteSet = prefs.getStringSet("favorites", Collections.<String>emptySet());
		if (favoriteSet != null) {
			Settings.favoriteKeys.addAll(favoriteSet);
		}
		Settings.knownUrls = new HashSet<>();
		Set<String> locks = prefs.getStringSet("parent_lock", Collections.<String>emptySet());
		if (locks != null) {
			Settings.knownUrls.addAll(locks);
		}
		// Once firstRun is false it is never read back from prefs here, so it cannot turn true
		// again.
		if(Settings.firstRun) {
			Settings.firstRun = prefs.getBoolean("first_run", true);
		}
		// Load other flags
		Settings.bufferSizeMax = prefs.getInt("min_buffer", Settings.bufferSizeMax);
		Settings.bufferSize = prefs.getInt("max_buffer", Settings.bufferSize);
		Settings.readTimeoutMs = prefs.getInt("play_start_timeout", Settings.readTimeoutMs);
		Settings.connectTimeoutMs = prefs.getInt("stall_timeout", Settings.connectTimeoutMs);
		expiryDate = prefs.getString("expiry_date", "");
		Settings.mustReborn = prefs.getBoolean("must_reborn", false);
		Settings.invertButtons = prefs.getBoolean("invert_buttons", Settings.invertButtons);
		Settings.useSurface = prefs.getBoolean("use_surface", Settings.useSurface);
		Settings.surfaceTested = prefs.getBoolean("surface_tested", Settings.surfaceTested);
		Settings.usePartialMatch = prefs.getBoolean("use_partial_match", Settings.usePartialMatch);
		Settings.epgUrl = prefs.getString("default_epg_url", Settings.epgUrl);
		// The default mode depends on tunnelSupported, which must be set before this runs.
		Settings.streamMode = prefs.getString("sync_mode", Settings.tunnelSupported ? "tunnel" : "refresh");
		Settings.useHls = prefs.getBoolean("use_hls", Settings.useHls);
		Settings.transcodeAudio = prefs.getBoolean("transcode_audio", Settings.transcodeAudio);
		Settings.useFfmpeg = prefs.getBoolean("use_ffmpeg", Settings.useFfmpeg);
		Settings.forceDensity = prefs.getBoolean("force_density", Settings.forceDensity);
		Settings.forceMaxBitrate = prefs.getBoolean("force_max_bitrate", Settings.forceMaxBitrate);
		Settings.nextChannelOnError = prefs.getBoolean("next_channel_on_error", Settings.nextChannelOnError);
		Settings.showWebview = prefs.getBoolean("show_webview", Settings.showWebview);
		lastAutoBackupDate = prefs.getString("last_auto_backup", "");
		Settings.zoomLevel = prefs.getFloat("last_frame_rate", Settings.zoomLevel);
		Settings.fadeLevel = prefs.getFloat("use_frame_rate", Settings.fadeLevel);
		Settings.useOptimizedAceLoad = prefs.getBoolean("use_optimized_ace_load", Settings.useOptimizedAceLoad);
		Settings.sortBeforeRename = prefs.getBoolean("sort_before_rename", Settings.sortBeforeRename);
		// Last channel data
		Settings.deviceName = prefs.getString("last_video_url", Settings.deviceName);
		Settings.selectedChannelId = prefs.getInt("start_window", Settings.selectedChannelId);
		Settings.timestampUnset = prefs.getLong("start_position", Settings.timestampUnset);
		Settings.speedFactor = prefs.getFloat("last_player_framerate", Settings.speedFactor);
		Settings.idType = prefs.getString("transport_mode", Settings.idType);
		Settings.startDelayMs = prefs.getInt("read_timeout", Settings.startDelayMs);
		Settings.proxyHost = prefs.getString("parent_pwd", "");
		Settings.retryCount = prefs.getInt("unlock_attempts", 0);
		Settings.bufferKb = prefs.getInt("transport_cache", Settings.bufferKb);
		Settings.useOkhttpCache = prefs.getBoolean("use_okhttp_cache", Settings.useOkhttpCache);
		try {
			byte[] bytes = AppUtils.readFileBytes(this, "last.tracks");
			if(bytes != null) {
				Parcel parcel = Parcel.obtain();
				parcel.unmarshall(bytes, 0, bytes.length);
				// The read position must be reset to 0 after unmarshall, or readValue starts at
				// the end of the data.
				parcel.setDataPosition(0);
				Settings.trackSelector = (f_2.c_2) parcel.readValue(f_2.c_2.class.getClassLoader());
				parcel.recycle();
			}
		} catch (Exception ex) {
			ErrorLogger.logException(ex, new StringBuilder("Error reading last track parameters: "), true);
		}
	}

	/**
	 * A null channel is ignored. With an empty proxyHost the adder goes through setUnlockPassword,
	 * otherwise it runs directly.
	 */
	public final void runWithParentLock(Channel channel) {
		if (channel != null) {
			ItemAdder adder = new ItemAdder(this, channel);
			Settings.paused = false;
			if (Settings.proxyHost.isEmpty()) {
				setUnlockPassword(adder);
			} else {
				adder.run();
			}
		}
	}
}
