package org.galletor.ace;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import b.l.b.p;
import c.e.a.a.b2;
import c.e.a.a.d2;
import com.google.android.exoplayer2.ui.PlayerView;
import app.core.BackupSaveRunnable;
import app.core.PasswordReentryTask;
import app.core.ViewShowRunnable;
import app.core.UrlApplyRunnable;
import app.core.Channel;
import app.core.ResetOnCancelListener;
import app.core.ChannelList;
import app.core.PlaylistCancelListener;
import app.core.ResetUrlOverridesTask;
import app.core.EngineIndexRefreshTask;
import app.core.CancelDialogClick;
import app.core.ResetListsClickListener;
import app.core.FragmentState;
import app.core.FocusAndShowTask;
import app.core.CancelResetDialogListener;
import app.core.OpenWebpageVideoListener;
import app.core.OpenAceLinkListener;
import app.core.Settings;
import app.core.AppUtils;
import app.core.CancelClickListener5;
import app.core.EpgManager;
import app.core.Marker;
import app.core.AceLinkOpener;
import app.core.WebStreamSniffer;
import app.core.CancelDialogListener2;
import app.core.PlaylistDialogTask;
import app.core.ViewHideRunnable;
import app.logging.ErrorLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Main screen that holds the player, the playlist list and the EPG layout, and handles popup menu
 * choices.
 */
public class MainActivity extends p implements PopupMenu.OnMenuItemClickListener, Marker {

    public FrameLayout playerContainer;
    public PlayerView playerView = null;
    public View pipView = null;

    public boolean favoritesOnly = false, blocked = false;
    public long lastChannelTimeMs = -1L;

    public WebStreamSniffer playbackController;

    public TextView channelNameView, titleView;

    public String expiryDate = "";
    public AlertDialog dialog = null;

    public SharedPreferences prefs = null;

    public boolean isPlayerActive = false;

    public int lastIndex = 0;

    public ProgressBar loadingBar;
    public TextView loadingTextView;
    public MainFragment mainFragment;
    public boolean dialogShown;
    public final FragmentState channelGate = new FragmentState();
    public ListView playlistView;
    public LinearLayout epgLayout;
    public ProgressBar epgProgress;

    public EpgManager adapterHolder;

    public b2 player;
    public MainPlaybackListener playbackListener;

    public c.e.a.b.a.a.d.a_2 epgLoader;
    public c.a.c.p requestQueue;
    public ScreenOffService screenOffService;

    public String lastUrl;
    public int retryCount = 0;

    public final FragmentState callbacksA = new FragmentState();
    public final FragmentState callbacksB = new FragmentState();
    public String lastAutoBackupDate = "";

    public Runnable pendingAction = null;

    public final FragmentState backgroundGate = new FragmentState();

    public boolean busy = false;

    public final d2.b_2 player_listener = new d2.b_2();

    /**
     * Static, so the toast is shared by every instance of the activity.
     */
    public static class ToastVisibility {

        public static Toast toast;
        public static boolean actual;

        /**
         * True only when a toast with a view exists, its activity is alive and its window is
         * visible. Any exception counts as not showing.
         */
        public static boolean isShowing() {
            boolean res = false;
            try {
                if (toast != null && toast.getView() != null) {
                    if (AppUtils.isActivityAlive(toast.getView().getContext()) && toast.getView().getWindowVisibility() == View.VISIBLE) {
                        res = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }

    }

    public void showStatusToast() {
        String status = "";

        // No status toast while showing favorites only, or when there are no favorites.
        if (favoritesOnly || Settings.favoriteKeys.isEmpty()) return;

        if (Settings.playServicesStatus.equalsIgnoreCase("failed")) {
            status = getString(R.string.toast_play_services_failed);
            showToastText(status, true, true);
        } else if (!Settings.subscriptionActive) {
            if (Settings.playlistName == null || Settings.channelName == null || Settings.playlistName.isEmpty() || Settings.channelName.isEmpty()) {
                status = getString(R.string.toast_sign_in_reminder);
            } else {
                status = getString(R.string.toast_not_subscribed);
            }
            showToastText(status, true, true);
        } else {
            // Beta texts in English or Russian, compared case-insensitively, suppress the toast.
            if (Settings.subscriptionText.toLowerCase().startsWith("beta version") ||
                    Settings.subscriptionText.toLowerCase().startsWith("бета-версия")) {
                return;
            } else if (Settings.pendingCount < 11) {
                if (Settings.pendingCount < 4) {
                    status = getString(R.string.toast_days_left, Settings.pendingCount);
                    showToastText(status, true, false);
                    return;
                } else {
                    status = getString(R.string.toast_days_left, Settings.pendingCount);
                }
            } else {
                status = getString(R.string.toast_subscription_active);
            }
            showToastText(status, false, false);
        }
    }

    /**
     * Negative opens the input as an infohash, positive as an id, neutral cancels.
     */
    public final void showOpenLinkDialog(String url) { // Ссылка на медиа-поток
        Settings.menuEnabled = false;

        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this); // диалог

        alert.setTitle(getString(R.string.dialog_title_open_ace_link));

        final EditText input = new EditText(MainActivity.this); // Задание поля ввода строки
        input.setInputType(InputType.TYPE_CLASS_TEXT); // Набор текста
        alert.setView(input); // Присоединение поля ввода к диалогу

        // Кнопка и её обработка
        DialogInterface.OnClickListener okBtnOnClickListener = new OpenAceLinkListener(MainActivity.this, url, input);
        alert.setNegativeButton(getString(R.string.btn_open_infohash), okBtnOnClickListener);

        // Кнопка и её обработка
        DialogInterface.OnClickListener cancelBtnOnClickListener = new AceLinkOpener(MainActivity.this, url, input);
        alert.setPositiveButton(getString(R.string.btn_open_id), cancelBtnOnClickListener);

        DialogInterface.OnClickListener cancelClickListener = CancelResetDialogListener.instance;
        alert.setNeutralButton(getString(R.string.btn_cancel), cancelClickListener);

        DialogInterface.OnCancelListener cancelListener = CancelDialogListener2.instance;
        alert.setOnCancelListener(cancelListener);

        alert.show();

        // The text is set after show(). An empty url leaves the field blank.
        if (!url.isEmpty()) {
            input.setText(url);
        }
    }

    public final void showNoChannelsToast() {
        showToastText(getString(R.string.toast_no_channels_selected), true, true);
        Intent intent = new Intent(MainActivity.this, GridActivity.class);
        // The grid's result returns under request code 10002.
        startActivityForResult(intent, 10002);
    }

    public final void openPlaylist(String playlistUrl, boolean isLoadFavorites) {
        try {
            // An empty playlistUrl means the item selected in playlistView is used. That item must
            // be a JSONObject with a "url" key, or the exception is logged and nothing opens.
            String url = playlistUrl.isEmpty() ? ((JSONObject) playlistView.getSelectedItem()).getString("url") : playlistUrl;
            Settings.playlistUrl = url;
            if (Settings.playlistUrl.equalsIgnoreCase("acestream://*") && !Settings.subscriptionActive) {
                Settings.menuEnabled = false;
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
                String message = getString(R.string.dialog_title_subscription_required);
                AlertDialog alert = dialogBuilder
                        .setTitle(message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.btn_yes, new ResetListsClickListener(MainActivity.this))
                        .setNegativeButton(R.string.btn_no, CancelClickListener5.instance)
                        .setOnCancelListener(new PlaylistCancelListener(MainActivity.this))
                        .create();
                alert.show();
                Button btn;
                // The button can be null, so it is checked before taking focus, which puts the
                // default choice on Yes.
                btn = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (btn != null) {
                    btn.requestFocus();
                }
            } else { // Показать прогресс загрузки и загрузить плейлист
                // Loading starts from a clean state: lists are cleared, the selection is set to -1
                // and the saved last channel is dropped. The reset task then runs only after the
                // browsing layout has faded out.
                isPlayerActive = false;
                setProgressVisible(true, R.string.message_pb_loading_playlist);
                ChannelList.notifyChannelsChanged();
                if (ChannelList.channels != null)
                    ChannelList.channels.clear();
                if (ChannelList.recentChannels != null)
                    ChannelList.recentChannels.clear();
                Settings.selectedIndex = -1;
                Settings.settingsJson = null;
                Settings.loadPlaylistPending = false;
                favoritesOnly = false;
                showBrowsingLayout(false, new ResetUrlOverridesTask(MainActivity.this, isLoadFavorites));
            }
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error opening playlist: "), true);
        }
    }

    public final void showOpenWebstreamDialog(String url) { // Окно диалога для ввода адреса потока
        Settings.menuEnabled = false;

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
     * The controller's started flag turns a second call into a no-op. With no controller there is
     * no such guard.
     */
    public void startPlayback(final String url) {
        if (playbackController != null) // если существует
        {
            if (playbackController.started)
            {
                return;
            }
            playbackController.started = true;
        }
        player = AppUtils.createPlayer(MainActivity.this, player, url, playerView, playbackListener, true, false, false);
        AppUtils.logMessage(false,  "Resetting flags...");
        Settings.playbackFlag = false;
        // The playback flag is reset before the retrying start so that it reflects only this
        // attempt.
        startPlaybackWithRetry(player, callbacksA, false);
    }

    /**
     * Plays the channel saved in Settings.settingsJson. Any missing key throws, which is logged,
     * and nothing starts.
     */
    public final void restoreLastChannel() {
        if (Settings.settingsJson == null) { // Если нет сохраненного канала
            return;
        }
        AppUtils.logMessage(false,  ErrorLogger.newMessage("Starting last channel restore: ").append(Settings.settingsJson.toString()).toString());
        Settings.restoreFlag = false;
        isPlayerActive = false;
        String lockFlag = "";
        try {
            lockFlag = Settings.settingsJson.getString("fav_tag"); // Получение метки родительского контроля

            // knownUrls holds the locked tags, persisted as "parent_lock". A locked channel asks
            // for the password unless paused. From the fifth attempt on, only a reset hint is
            // shown, and the count persists as "unlock_attempts".
            if (Settings.knownUrls.contains(lockFlag) && !Settings.paused)
            {
                if (Settings.retryCount < 5) {
                    showInputDialog(MainActivity.this,
                            getString(R.string.dialog_title_enter_unlock_password),
                            "", new EngineIndexRefreshTask(MainActivity.this), null);
                } else {
                    showToast(R.string.toast_reset_to_unlock, true, true);

                }
                return;
            }
            // scrollPos is the channel's index in the current list, which saveSettings uses later
            // to re-save the last channel.
            Settings.scrollPos = Settings.settingsJson.getInt("index"); // Получение номера канала в текущем журнале
            String url = Settings.settingsJson.getString("url"); // Получение URL канала
            String name = Settings.settingsJson.getString("name"); // Получение названия канала
            AppUtils.logMessage(false,  "Raw url: " + url);
            url = AppUtils.toStreamUrl(url, Settings.useHls);

            AppUtils.logMessage(false, "\nPlay Last Channel: loading " + name + "...");
            updateDebugInfo();

            setBufferingVisible(true, getString(R.string.message_pb_loading, name));
            AppUtils.logMessage(false,  "Parsing last channel URI from Url string..." + url);
            Uri uri = Uri.parse(url);
            AppUtils.logMessage(false,  "Initializing player for last channel start...");
            player = AppUtils.createPlayer(MainActivity.this, player, url, playerView, playbackListener, true, false, false);
            AppUtils.logMessage(false,  "Starting last channel playback...");
            startPlaybackWithRetry(player, callbacksA, false);
        } catch (Exception err) {
            ErrorLogger.logError(err, ErrorLogger.newMessage("Error restoring last channel: "), true);
        }
    }

    /**
     * The key is derived from the lower-cased URL, so URLs differing only in case share one entry.
     */
    public void savePlaylistCache(String url, String localUrl) {
        if (prefs == null)
            prefs = MainActivity.this.getSharedPreferences(MainActivity.this.getApplication().getPackageName(), 0);

        SharedPreferences.Editor editor = prefs.edit();
        String key = c.e.a.c.a_2.a(url.toLowerCase());
        try {
            AppUtils.logMessage(false,  "Saving cumulative playlist cache: " + localUrl.length());
            editor.putString(key, localUrl); // Сохранение данных плейлиста в настройках
        } catch (Exception e) {
            ErrorLogger.logWarning(e, ErrorLogger.newMessage("Error saving cumulative playlist: "), true);
        }
        editor.commit();
    }

    /**
     * Requires prefs to be non-null. Everything is written in one editor and committed at the end.
     */
    public void saveSettings() {
        SharedPreferences.Editor editor = prefs.edit(); // Получение редактора настроек

        // A negative position skips the last-channel write entirely, so the previously stored
        // "last_channel" stays in place.
        if (Settings.scrollPos >= 0) // Если позиция списка больше или равна нулю
        {
            if (ChannelList.channels != null) {
                // An out-of-range position replaces the last channel with an empty object and
                // resets the position to 0. The empty object lacks the "fav_tag", "index", "url"
                // and "name" keys that restoreLastChannel reads.
                if (Settings.scrollPos < ChannelList.channels.size()) {
                    saveLastChannel(ChannelList.channels.get(Settings.scrollPos));
                } else {
                    Settings.settingsJson = new JSONObject();
                    Settings.scrollPos = 0;
                }
            }
            if (Settings.settingsJson != null) // Если данные последнего канала не нулевые
            {
                editor.putString("last_channel", Settings.settingsJson.toString()); // Сохранение данных последнего канала в настройках
            }
        }
        if (Settings.favoriteKeys != null) {
            editor.putStringSet("favorites", Settings.favoriteKeys); // Сохранение данных избранного в настройках
        }
        if (Settings.knownUrls != null) {
            editor.putStringSet("parent_lock", Settings.knownUrls);
        }
        // The playlist list is cleaned before it is serialized, as addPlaylistSystemEntries also
        // does before appending.
        if (Settings.channels != null) {
            cleanPlaylistData();
            editor.putString("pl_data", Settings.channels.toString()); // Сохранение данных плейлиста в настройках
        }
        if (Settings.epgCache != null) {
            editor.putString("frame_rates", Settings.epgCache.toString());
        }

        if (Settings.prefs != null) {
            editor.putString("url_override", Settings.prefs.toString());
        }
        if (Settings.categories != null) {
            editor.putString("found_channels", Settings.categories.toString());
        }
        if (Settings.groups != null) {
            editor.putString("ace_result", Settings.groups.toString());
        }
        if (Settings.favorites != null) {
            editor.putString("ace_links", Settings.favorites.toString()); // Сохранение данных каналов AceStream в настройках
        }
        if (Settings.history != null) {
            editor.putString("web_pages", Settings.history.toString()); // Сохранение данных вебстраниц в настройках
        }
        if (Settings.backups != null) {
            editor.putString("internet_radios", Settings.backups.toString()); // Сохранение данных радиостанций в настройках
        }
        if (Settings.options != null) {
            editor.putString("category_rename", Settings.options.toString());
        }
        if (Settings.streamInfo != null) {
            editor.putString("channel_rename", Settings.streamInfo.toString());
        }
        if (Settings.engineConfig != null) {
            editor.putString("category_change", Settings.engineConfig.toString());
        }
        // An empty playlist URL leaves the stored "pl_default" unchanged.
        if (!Settings.playlistUrl.isEmpty()) {
            editor.putString("pl_default", Settings.playlistUrl);
        }

        // Preference keys are the stored format and often differ from the field names. Renaming a
        // key orphans the value already saved under it.
        editor.putString("acestream_host", Settings.engineHost);
        editor.putString("acestream_port", Settings.enginePort);
        editor.putBoolean("ace_client_search", Settings.aceClientSearch);
        editor.putBoolean("first_run", Settings.firstRun);
        editor.putInt("min_buffer", Settings.bufferSizeMax);
        editor.putInt("max_buffer", Settings.bufferSize);
        editor.putInt("play_start_timeout", Settings.readTimeoutMs);
        editor.putInt("stall_timeout", Settings.connectTimeoutMs);
        editor.putString("expiry_date", expiryDate);
        editor.putBoolean("must_reborn", Settings.mustReborn);
        editor.putBoolean("invert_buttons", Settings.invertButtons);
        editor.putBoolean("use_surface", Settings.useSurface);
        editor.putBoolean("surface_tested", Settings.surfaceTested);
        editor.putBoolean("use_partial_match", Settings.usePartialMatch);
        editor.putString("default_epg_url", Settings.epgUrl);
        editor.putString("sync_mode", Settings.streamMode);
        editor.putBoolean("use_hls", Settings.useHls);
        editor.putBoolean("transcode_audio", Settings.transcodeAudio);
        editor.putBoolean("use_ffmpeg", Settings.useFfmpeg);
        editor.putBoolean("force_density", Settings.forceDensity);
        editor.putBoolean("force_max_bitrate", Settings.forceMaxBitrate);
        editor.putBoolean("next_channel_on_error", Settings.nextChannelOnError);
        editor.putBoolean("use_optimized_ace_load", Settings.useOptimizedAceLoad);
        editor.putBoolean("sort_before_rename", Settings.sortBeforeRename);
        editor.putBoolean("show_webview", Settings.showWebview);
        editor.putString("last_auto_backup", lastAutoBackupDate);
        // The zoom level is stored when positive, otherwise the volume. With zoomLevel 0 and
        // volume 1.5, 1.5 is saved under "last_frame_rate".
        float fps = Settings.zoomLevel;
        fps = fps > 0? fps: Settings.volume;
        editor.putFloat("last_frame_rate", fps);
        editor.putFloat("use_frame_rate", Settings.fadeLevel);
        editor.putString("last_video_url", Settings.deviceName);
        editor.putInt("start_window", Settings.selectedChannelId);
        editor.putLong("start_position", Settings.timestampUnset);
        editor.putFloat("last_player_framerate", Settings.speedFactor);
        editor.putString("transport_mode", Settings.idType);
        editor.putInt("read_timeout", Settings.startDelayMs);
        editor.putString("parent_pwd", Settings.proxyHost);
        editor.putInt("unlock_attempts", Settings.retryCount);
        editor.putInt("transport_cache", Settings.bufferKb);
        editor.putBoolean("use_okhttp_cache", Settings.useOkhttpCache);

        // commit writes synchronously and returns only when done.
        editor.commit(); // Сохранение новых данных настроек

    }

    /**
     * Reads "force_density" straight from the file, so it works before the prefs field is set.
     * Forcing sets both densities to 2, so 48 dp becomes 96 px from then on.
     */
    public final void applyDisplayDensity()
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        if (displayMetrics != null) {
            AppUtils.logMessage(false,  ErrorLogger.newMessage("Orignal density: ").append(displayMetrics.density).toString());
            AppUtils.logMessage(false,  "Orignal scaled density: " + displayMetrics.scaledDensity);
            SharedPreferences settings = MainActivity.this.getSharedPreferences(MainActivity.this.getApplication().getPackageName(), 0);
            Settings.forceDensity = settings.getBoolean("force_density", Settings.forceDensity);
            if (Settings.forceDensity) {
                getResources().getDisplayMetrics().density = 2f;
                getResources().getDisplayMetrics().scaledDensity = 2f;
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result of request 101 is checked. The pending action runs on the UI
        // thread only when that permission was granted.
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
        // Both gates are reset on every stop. Then the app either goes to background mode or shuts
        // down fully.
        ToastVisibility.actual = true;
        channelGate.reset();
        backgroundGate.reset();
        if (Settings.backgroundMode) {
            enterBackground();
        } else {
            AppUtils.shutdown();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // While the menu is enabled, losing focus closes system dialogs and pulls focus back.
        // Every dialog here first sets Settings.menuEnabled to false so that its own window taking
        // focus does not trigger this.
        if (Settings.menuEnabled && !hasFocus) {
            sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
            refocusWindow();
        }
    }

    /**
     * The password is blanked and pause lifted before the dialog opens. The old value survives
     * only inside the tasks handed to the dialog.
     */
    public void setUnlockPassword(Runnable runnable) {
        String oldPassword = Settings.proxyHost;
        Settings.proxyHost = "";
        Settings.paused = false;
        UrlApplyRunnable restoreTask = new UrlApplyRunnable(this, oldPassword);
        showInputDialog(this, getString(R.string.dialog_title_set_unlock_password),
                getString(R.string.dialog_message_set_unlock_pwd), new PasswordReentryTask(this, runnable, oldPassword, restoreTask), restoreTask);
    }

    /**
     * Showing is refused while a playlist is still loading. A null or empty channel list opens the
     * playlist dialog instead.
     */
    public void showBrowsingLayout(boolean show, Runnable runnable) {
        if (Settings.loadPlaylistPending && show) {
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
        FrameLayout layout = playerContainer;
        if (layout != null && layout.getVisibility() != View.GONE) {
            playerContainer.setVisibility(View.GONE);
        }
        ViewPropertyAnimator animator;
        Runnable endAction;
        if (show) {
            mainFragment.B0().requestFocus();
            // Alpha is set to 0 first so the 300 ms fade-in starts from invisible.
            view.setAlpha(0.0F);
            animator = view.animate().alpha(1.0F).setDuration(300L).withStartAction(new ViewShowRunnable(view));
            endAction = new FocusAndShowTask(this, view, runnable);
        } else {
            animator = view.animate().alpha(0.0F).setDuration(300L);
            endAction = new ViewHideRunnable(view, runnable);
        }
        // The caller's runnable runs only after the 300 ms animation ends, not immediately.
        animator.withEndAction(endAction);
    }

    public final void editAcePlaylist(String name, String url) {
        try {
            // An empty name defaults to "AceStream Network". The URL is always the fixed AceStream
            // network address.
            savePlaylistEntry(name.isEmpty() ? "AceStream Network" : name, "acestream://*", url.isEmpty(), matchesUrl(url, "acestream://*"));
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error editing playlist: "), true);
        }
    }

    /**
     * The text's visibility mirrors the bar. Hiding also hides the player container, while showing
     * leaves it as it is.
     */
    public void setProgressVisible(boolean visible, int resId) {
        ProgressBar bar = this.loadingBar;
        if (bar != null && loadingTextView != null) {
            if (visible) {
                bar.setVisibility(View.VISIBLE);
                loadingTextView.setText(resId);
            } else {
                bar.setVisibility(View.GONE);
            }
            loadingTextView.setVisibility(this.loadingBar.getVisibility());
        }
        FrameLayout layout = playerContainer;
        if (layout != null && !visible && layout.getVisibility() != View.GONE) {
            playerContainer.setVisibility(View.GONE);
        }
    }

    // Adds the "restore" and "add" service entries to the playlist list
    public final void addPlaylistSystemEntries() {
        try {
            cleanPlaylistData();
            // The restore entry is added only when no playlist URL is set. The add entry is always
            // appended last, and both carry an empty url. The names are spliced into JSON text as
            // they are, so these strings must not contain a double quote or backslash, or parsing
            // throws and the entries are skipped.
            if (Settings.playlistUrl.isEmpty()) {
                Settings.channels.put(new JSONObject("{\"name\":\"" + getString(R.string.playlist_restore)
                        + "\",\"url\":\"\"}"));
            }
            Settings.channels.put(new JSONObject("{\"name\":\"" + getString(R.string.playlist_add) + "\",\"url\":\"\"}"));
            refreshPlaylistView();
        } catch (Exception e) {
            ErrorLogger.logWarning(e, ErrorLogger.newMessage("Error adding playlist system entries: "), true);
        }
    }

    public void setBufferingVisible(boolean visible, String message) {
        ProgressBar bar = this.loadingBar;
        if (bar != null && loadingTextView != null) {
            if (visible) {
                bar.setVisibility(View.VISIBLE);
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
        FrameLayout layout = playerContainer;
        if (layout != null && !visible && layout.getVisibility() != View.GONE) {
            playerContainer.setVisibility(View.GONE);
        }
    }

    public final void saveBackup(boolean auto, boolean force, Runnable runnable) {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Manual backups skip the once-a-day check below. Only auto-backups are limited.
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
            // Only a manual backup shows progress; auto-backups run silently in the background.
            setBufferingVisible(true, getString(R.string.message_pb_backup_saving));
            message = "Saving backup...";
        } else {
            message = "Saving auto-backup...";
        }
        AppUtils.logMessage(false, message);
        runInBackground(new BackupSaveRunnable(this, auto, today, null));
    }

    /**
     * favoritesOnly becomes true only if the activity is alive, which also silences
     * showStatusToast. The dialog is created here and shown from a task on the UI thread.
     */
    public void showPlaylistDialog(String message, boolean flag) {
        setBufferingVisible(false, "");
        playerContainer.setVisibility(View.GONE);
        addPlaylistSystemEntries();
        if (AppUtils.isActivityAlive(this)) {
            favoritesOnly = true;
            dialog = new AlertDialog.Builder(this, R.style.WrapContentDialog).create();
            runOnUiThread(new PlaylistDialogTask(this, flag, message));
        }
    }
}
