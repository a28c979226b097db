/*
 * Collects the app's saved state from AppState into one JSONObject, Base64-encodes it and queues
 * it as an upload request on MainActivity's Volley queue. Optional collections are added only when
 * they are non-null, scalar settings are always added, and the last-channel settings are added
 * only when they hold a fav_tag. The autoBackup flag picks the endpoint, the retry count and
 * whether server errors are retried. It also picks the local failure path: a manual save hides
 * buffering and shows an error toast, while an automatic one just runs the callback. Upload
 * results go to BackupUploadCallback and BackupUploadErrorListener.
 */
package app.core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import org.json.JSONObject;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import app.util.ErrorLogger;

public final class BackupSaveRunnable implements Runnable
{
  public final MainActivity activity;
  public final boolean autoBackup;
  public final String backupName;
  /**
   * Handed to both the success and error listeners; when building the request fails, it runs only
   * for automatic backups.
   */
  public final Runnable callback;

  public BackupSaveRunnable(final MainActivity activity, final boolean autoBackup, final String backupName, final Runnable callback) {
    this.activity = activity;
    this.autoBackup = autoBackup;
    this.backupName = backupName;
    this.callback = callback;
  }

  @Override
  public final void run() {
    MainActivity mainActivity = activity;
    boolean autoBackup = this.autoBackup;
    String backupName = this.backupName;
    Runnable callback = this.callback;
    try {
      JSONObject backup = new JSONObject();
      // Null-guarded entries leave the key out of the JSON entirely rather than writing a null
      // value.
      if (AppState.favoriteKeys != null) {
        backup.put("favorites", AppState.favoriteKeys);
      }
      if (AppState.lockedTags != null) {
        backup.put("parent_lock", AppState.lockedTags);
      }
      if (AppState.channels != null) {
        // Runs before the channels are serialized, so the backup holds the cleaned playlist data;
        // it changes the shared state, not a copy made for the backup.
        mainActivity.cleanPlaylistData();
        backup.put("pl_data", AppState.channels);
      }
      if (AppState.frameRates != null) {
        backup.put("frame_rates", AppState.frameRates);
      }
      if (AppState.prefs != null) {
        backup.put("url_override", AppState.prefs);
      }
      if (AppState.foundChannels != null) {
        backup.put("found_channels", AppState.foundChannels);
      }
      if (AppState.favorites != null) {
        backup.put("ace_links", AppState.favorites);
      }
      if (AppState.webPages != null) {
        backup.put("web_pages", AppState.webPages);
      }
      if (AppState.backups != null) {
        backup.put("internet_radios", AppState.backups);
      }
      if (AppState.aceResults != null) {
        backup.put("ace_result", AppState.aceResults);
      }
      // playlistUrl must be non-null here; a null throws and ends in the catch block below, so no
      // request is sent.
      if (!AppState.playlistUrl.isEmpty()) {
        backup.put("pl_default", AppState.playlistUrl);
      }
      // The JSON key strings, not the AppState field names, define the payload, and several keys
      // differ from their fields.
      backup.put("acestream_host", AppState.engineHost);
      backup.put("acestream_port", AppState.enginePort);
      backup.put("ace_client_search", AppState.aceClientSearch);
      backup.put("min_buffer", AppState.bufferSizeMax);
      backup.put("max_buffer", AppState.bufferSize);
      backup.put("play_start_timeout", AppState.readTimeoutMs);
      backup.put("stall_timeout", AppState.connectTimeoutMs);
      backup.put("must_reborn", AppState.menuEnabledDefault);
      backup.put("invert_buttons", AppState.invertButtons);
      backup.put("use_surface", AppState.useSurface);
      backup.put("use_partial_match", AppState.usePartialMatch);
      backup.put("default_epg_url", AppState.epgUrl);
      backup.put("sync_mode", AppState.streamMode);
      backup.put("category_rename", AppState.categoryRenames);
      backup.put("channel_rename", AppState.channelRenames);
      backup.put("category_change", AppState.categoryChanges);
      backup.put("use_hls", AppState.useHls);
      backup.put("transcode_audio", AppState.transcodeAudio);
      backup.put("use_ffmpeg", AppState.useFfmpeg);
      backup.put("force_density", AppState.forceDensity);
      backup.put("force_max_bitrate", AppState.forceMaxBitrate);
      backup.put("next_channel_on_error", AppState.nextChannelOnError);
      backup.put("show_webview", AppState.showWebview);
      backup.put("use_frame_rate", AppState.fixedFrameRate);
      backup.put("use_optimized_ace_load", AppState.useOptimizedAceLoad);
      backup.put("sort_before_rename", AppState.sortBeforeRename);
      backup.put("transport_mode", AppState.transportMode);
      backup.put("read_timeout", AppState.startDelayMs);
      backup.put("parent_pwd", AppState.unlockPassword);
      backup.put("unlock_attempts", AppState.unlockAttempts);
      backup.put("transport_cache", AppState.bufferKb);
      backup.put("use_okhttp_cache", AppState.useOkhttpCache);
      JSONObject settingsJson = AppState.settingsJson;
      // The whole settings object is stored under last_channel, and only when it carries a fav_tag
      // entry.
      if (settingsJson != null && settingsJson.has("fav_tag")) {
        backup.put("last_channel", AppState.settingsJson);
      }
      // The path segment is autobackup when autoBackup is true and savebackup otherwise.
      String uploadUrl = "https://backup.example/api/" + (autoBackup ? "autobackup" : "savebackup");
      // The JSON text is encoded to UTF-8 bytes, Base64-encoded with flag 8 (Base64.URL_SAFE), and
      // turned back into a String that becomes the request body.
      String encoded = new String(Base64.encode(backup.toString().getBytes(StandardCharsets.UTF_8), 8), StandardCharsets.UTF_8);
      // Method 1 is Volley's POST; both listeners get the same flags, so they can tell automatic
      // from manual saves.
      Request request = new BackupRequest(mainActivity, 1, uploadUrl, new BackupUploadCallback(mainActivity, autoBackup, backupName, callback), new BackupUploadErrorListener(mainActivity, autoBackup, callback), encoded);
      request.setShouldRetryServerErrors(autoBackup);
      // Each attempt times out after 20000 ms. Automatic backups get 3 retries and manual ones
      // none. A backoff multiplier of 0 keeps every retry at 20000 ms, because the timeout grows
      // by timeout × 0.
      request.setRetryPolicy(new DefaultRetryPolicy(20000, autoBackup ? 3 : 0, 0.0F));
      // Queueing returns at once; the outcome arrives later through the listeners.
      mainActivity.requestQueue.add(request);
    } catch (Exception exception) {
      // Only failures while building or queueing the request reach here; network failures go to
      // the error listener.
      if (!autoBackup) {
        mainActivity.setBufferingVisible(false, "");
        mainActivity.showToastText(mainActivity.getString(R.string.toast_backup_save_error), true, true);
      } else if (callback != null) {
        callback.run();
      }
      ErrorLogger.logError(exception, ErrorLogger.newMessage("Error saving backup:"), true);
    }
  }
}
