package org.galletor.ace;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.HttpResponseCache;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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
import app.core.InputDialogClickListener;
import app.core.FilePickerLaunchTask;
import app.core.RadioResetFlagCancelListener;
import app.core.PlaylistQrRunnable;
import app.core.DropdownToggleListener;
import app.core.Channel;
import app.core.ResetCancelClickListener;
import app.core.ChannelList;
import app.core.OpenPlaylistPickerTask;
import app.core.CategoryRenameTask;
import app.core.CancelAndResetClickListener;
import app.core.RenameChannelListener;
import app.core.ChannelRemover;
import app.core.FragmentState;
import app.core.CategoryResetRunnable;
import app.core.ResetFlagOnCancelListener;
import app.core.ShareSettingsClickListener;
import app.core.CancelResetClickListener;
import app.core.RadioDialogCancelListener;
import app.core.ShowQrCodeTask;
import app.core.ShowSharePlaylistDialogTask;
import app.core.RenameCategoryClickListener;
import app.core.RemoveSelectedItemListener;
import app.core.AppState;
import app.core.AppUtils;
import app.core.AutoCompleteLongClickListener;
import app.core.EpgManager;
import app.core.Marker;
import app.core.PlayerState;
import app.core.CategoryRenamer;
import app.core.DismissResetListener;
import app.core.CacheManager;
import app.core.RenameCategoryCancelListener;

import java.io.File;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends p implements PopupMenu.OnMenuItemClickListener, Marker {
    public TextView infoTextView;
    public TextView statusTextView;
    public LinearLayout epgLayout;
    public ListView playlistView;
    public ListView backupView;
    public FrameLayout videoFrame;
    public MainFragment mainFragment;
    public PlayerState playerState;
    public CacheManager cacheManager;
    public b2 player;
    public MainPlaybackListener playbackListener;
    public SecondaryPlaybackListener secondaryPlaybackListener;
    public EpgManager adapterHolder;
    public c.a.c.p requestQueue;
    public ProgressBar progressBar;
    public String pendingUrl;
    public PlayerView playerView = null;
    public View pipView = null;
    public boolean favoritesOnly = false;
    public boolean menuShown = false;
    public boolean blocked = false;
    public int errorCount = 0;
    public int selectedRow = 0;
    public int selectedColumn = 0;
    public long resumePositionMs = -1L;
    public boolean pipActive = false;
    public final FragmentState uiCallbacks = new FragmentState();
    public final FragmentState stallCheckCallbacks = new FragmentState();
    public final d2.b_2 timelinePeriod = new d2.b_2();
    public int reconnectCount = 0;
    public final FragmentState playbackCallbacks = new FragmentState();
    public boolean qrCodeShown = false;
    public final FragmentState overlayCallbacks = new FragmentState();

    // =========================================================
    // Toast Visibility Helper
    // =========================================================

    public static class ToastVisibility {

        /**
         * These are static, so they are shared by all instances and keep the last toast after the
         * activity is recreated.
         */
        public static Toast currentToast;
        public static boolean toastPending;

        /**
         * Returns {@code true} if the last toast has a view attached to a visible window
         * of a live context.
         */
        public static boolean isToastVisible() {
            // This returns false when no toast exists, it has no view, its context is no longer
            // alive, or any check throws.
            boolean toastStatus = false;
            try {
                if (currentToast != null && currentToast.getView() != null) {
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

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Every menu action first restores the default menu state. Actions that open a dialog or
        // another screen then set it to false, so the menu stays off until the dialog's listeners
        // or a later resume turn it back on.
        AppState.menuEnabled = AppState.menuEnabledDefault;
        switch (item.getItemId()) {
            case R.id.openPlaylist:
                openPlaylist("", false);
                return true;
            case R.id.editPlaylist:
                try {
                    // If nothing is selected or either key is missing, the exception is logged and
                    // no dialog opens.
                    showPlaylistDialog(((JSONObject) playlistView.getSelectedItem()).getString("name"),
                            ((JSONObject) playlistView.getSelectedItem()).getString("url"));
                } catch (Exception e) {
                    AppUtils.logMessage(true, "Error editing playlist: " + e.toString());
                }
                return true;
            case R.id.remove_channel: {
                // The indicator is shown before the removal task is queued. The task is scheduled
                // on a one-thread executor with zero delay and posted back through runOnUiThread,
                // so it runs on a later UI-thread pass after this handler has returned.
                setBufferingVisible(true, " ");
                final Runnable task = new ChannelRemover(this);
                // The removal is only scheduled while the activity is alive.
                if (AppUtils.isActivityAlive(this)) {
                    ScheduledThreadPoolExecutor delayedExecutor = new ScheduledThreadPoolExecutor(1);
                    delayedExecutor.setRemoveOnCancelPolicy(true);
                    delayedExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
                    delayedExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
                    delayedExecutor.setKeepAliveTime(0, TimeUnit.MILLISECONDS);
                    delayedExecutor.schedule(() -> runOnUiThread(task), 0, TimeUnit.MILLISECONDS);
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
                }
            }
                return true;
            case R.id.reset_channel: {
                Channel selectedChannel = (Channel) mainFragment.S0().b();
                int arrayId = ChannelList.indexOfId(selectedChannel.id);
                // If the channel id is no longer in ChannelList, nothing is reset.
                if (arrayId >= 0) {
                    try {
                        // The cached logo file sits under the directory held in
                        // AppState.sortOrder. Failing to delete it is logged, and the reset
                        // continues.
                        File image_cache = new File(AppState.sortOrder + "/" + selectedChannel.logoFileName());
                        if (image_cache.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            image_cache.delete();
                        }
                    } catch (Exception e) {
                        AppUtils.logMessage(true, "Error deleting image from cache: " + e.toString());
                    }
                    // Radio channels keep their name and URL. For them, only the cached logo is
                    // cleared and fetched again.
                    if (!selectedChannel.type.equalsIgnoreCase("radio")) {
                        ChannelList.knownUrls.remove(selectedChannel.logoFileName());
                        if (AppState.prefs != null && AppState.prefs.has(selectedChannel.favTag)) {
                            AppState.prefs.remove(selectedChannel.favTag);
                        }
                        ChannelList.channels.get(arrayId).videoUrl = selectedChannel.originalVideoUrl;
                        try {
                            // The stream info override for this channel is dropped. If that
                            // empties the current channel's object, the outer key is removed as
                            // well, so no empty object is kept.
                            if (AppState.streamInfo != null
                                    && AppState.streamInfo.has(AppState.currentChannel)
                                    && AppState.streamInfo.getJSONObject(AppState.currentChannel)
                                            .has(selectedChannel.originalName)) {
                                AppState.streamInfo.getJSONObject(AppState.currentChannel)
                                        .remove(selectedChannel.originalName);
                                if (AppState.streamInfo.getJSONObject(AppState.currentChannel).length() == 0) {
                                    AppState.streamInfo.remove(AppState.currentChannel);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        ChannelList.channels.get(arrayId).name = selectedChannel.originalName;
                    }
                    // The row is redrawn and the logo key removed after the name is restored.
                    // Together with the removal above, the logo keys computed before and after the
                    // reset are both cleared before fetchLogo runs.
                    mainFragment.notifyItemChanged(this, ChannelList.channels.get(arrayId).row,
                            ChannelList.channels.get(arrayId).pos);
                    ChannelList.knownUrls.remove(ChannelList.channels.get(arrayId).logoFileName());
                    ChannelList.channels.get(arrayId).fetchLogo(this);
                    if (!selectedChannel.type.equalsIgnoreCase("radio")) {
                        saveSettings();
                        refreshChannels();
                        // Playback is restarted only when the reset channel is the one at the
                        // current scroll position, so the restored URL takes effect.
                        if (arrayId == AppState.scrollPos) {
                            playChannelAt(AppState.scrollPos);
                        }
                    }
                }
            }
                return true;
            case R.id.radioAddFile:
                runWithStoragePermission(new FilePickerLaunchTask(this));
                return true;
            case R.id.radioAddPhone:
                findViewById(R.id.epgInfo).setVisibility(View.GONE);
                epgLayout.setVisibility(View.GONE);
                showBrowsingLayout(false, new PlaylistQrRunnable(this));
                return true;
            case R.id.radioAddUrl: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.dialog_title_open_radio);
                final EditText input = new EditText(this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                builder.setView(input);
                builder.setPositiveButton(R.string.btn_ok, new InputDialogClickListener(this, input));
                builder.setNegativeButton(R.string.btn_cancel, RadioDialogCancelListener.instance);
                builder.setOnCancelListener(RadioResetFlagCancelListener.instance);
                builder.setOnDismissListener(DismissResetListener.instance);
                // The menu stays off while the radio URL dialog is open.
                AppState.menuEnabled = false;
                builder.show();
            }
                return true;
            case R.id.tvAddFile:
                runWithStoragePermission(new OpenPlaylistPickerTask(this, ""));
                return true;
            case R.id.tvAddAce:
                editPlaylist("", "");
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
                showQrCode(((Channel) mainFragment.S0().b()).videoUrl);
                return true;
            case R.id.logo_search: {
                Channel c = (Channel) mainFragment.S0().b();
                AppState.menuEnabled = false;
                Intent logoSearchIntent = new Intent(this, LogoSearchActivity.class);
                // The search query is the channel name trimmed and lowercased. Request code 10003
                // is what the returned result is matched by.
                logoSearchIntent.putExtra("search_query", c.name.trim().toLowerCase());
                logoSearchIntent.putExtra("movie_id", c.id);
                startActivityForResult(logoSearchIntent, 10003);
            }
                return true;
            case R.id.ace_search:
                // Ace search only opens when statusText equals "ok", ignoring case. Otherwise a
                // failure toast is shown.
                if (AppState.statusText.equalsIgnoreCase("ok")) {
                    ChannelList.selected = (Channel) mainFragment.S0().b();
                    AppState.menuEnabled = false;
                    startActivity(new Intent(this, AceSearchActivity.class), null);
                } else {
                    showToastText(getString(R.string.toast_ace_engine_failed), true, true);
                }
                return true;
            case R.id.clearPlaylistCache:
                // A position below zero means nothing is selected. The index is applied to
                // AppState.channels, so that array must keep the same order as playlistView.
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
                showLinkQrCode("acelink", R.string.label_acelink_qrcode);
                return true;
            case R.id.webvideoFromPhone:
                fetchGoogleToken(() -> showLinkQrCode("webvideo", R.string.label_webvideo_qrcode));
                return true;
            case R.id.acelinkIdInfohash:
                showOpenLinkDialog("");
                return true;
            case R.id.webvideoUrl:
                showOpenWebstreamDialog("");
                return true;
            case R.id.channelEdit:
                Channel channel = (Channel) mainFragment.S0().b();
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
                    // An ID needs a following '&'. With none, idPosEnd is -1 and the dialog opens
                    // with linkID, which is still empty in that case.
                    int idPosEnd = idPos > 0 ? tmpStr.indexOf("&", idPos) : -1;
                    showOpenLinkDialog(idPos > 0 && idPosEnd > 0 ? channel.videoUrl.substring(idPos, idPosEnd) : linkID);
                }
                if (channel.type.equalsIgnoreCase("webpage")) {
                    showOpenWebstreamDialog(channel.videoUrl);
                }
                return true;
            case R.id.channelLock:
                runWithParentLock((Channel) mainFragment.S0().b());
                return true;
            case R.id.channelUnlock:
                checkLockedStation((Channel) mainFragment.S0().b());
                return true;
            case R.id.channelRename: {
                Channel channelToRename = (Channel) mainFragment.S0().b();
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
                    if (adapterHolder != null) {
                        ArrayAdapter<String> autoCompleteAdapter = new ArrayAdapter<>(this,
                            android.R.layout.simple_dropdown_item_1line, adapterHolder.channelNames);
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
                // The backup is restored through the list's own item-click handling, using the
                // selected position as both position and id.
                int slotToLoad = backupView.getSelectedItemPosition();
                final View slotView = backupView.getChildAt(slotToLoad);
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
                // key in AppState.options whose value equals it. If no value matches, the shown
                // name is used as the key.
                String orig = mainFragment.S0().d.a.b;
                try {
                    if (AppState.options != null && AppState.options.length() > 0) {
                        JSONArray names = AppState.options.names();
                        if (names != null) {
                            for (int action = 0, limit = names.length(); action < limit; action++) {
                                if (AppState.options.getString(names.getString(action)).equals(orig)) {
                                    orig = names.getString(action);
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
                builder.setNegativeButton(getString(R.string.btn_cancel), RenameCategoryCancelListener.instance);
                AppState.menuEnabled = false;
                builder.show();
            }
                return true;
            case R.id.categoryLock:
                // Lock and unlock do nothing while the channel list is null or empty.
                if (ChannelList.channels != null && !ChannelList.channels.isEmpty()) {
                    CategoryRenameTask categoryLocker = new CategoryRenameTask(this);
                    // The password prompt is shown only when AppState.proxyHost is empty.
                    // Otherwise the lock task runs at once.
                    if (AppState.proxyHost.isEmpty()) {
                        setUnlockPassword(categoryLocker);
                    } else {
                        categoryLocker.run();
                    }
                }
                return true;
            case R.id.categoryUnlock:
                if (ChannelList.channels != null && !ChannelList.channels.isEmpty()) {
                    AppState.paused = false;
                    // Unlocking is offered while retryCount is below 5. From 5 on, only the reset
                    // toast is shown.
                    if (AppState.retryCount < 5) {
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
        // The stall check is stopped before the player is released, and settings are saved after
        // both steps.
        stallCheckCallbacks.stop();
        releasePlayer();
        saveSettings();
        // flush writes pending HTTP cache entries to storage while the app is in the background.
        // If no cache is installed, the flush is skipped.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
        toggleEpg(false);
        AppState.keepScreenOn = false;
    }

    // =========================================================
    // Lifecycle: onResume
    // =========================================================

    @Override
    public void onResume() {
        AppUtils.stopTicker();
        // Any pending toast flag is cleared before the activity becomes visible again.
        ToastVisibility.toastPending = false;
        super.onResume();
        // A blocked activity keeps the menu disabled across resumes.
        if (blocked) {
            AppState.menuEnabled = false;
        } else {
            AppState.menuEnabled = AppState.menuEnabledDefault;
        }
        AppState.showLogos = false;
        // While onboarding is pending, nothing else in resume runs: no focus restore, no stall
        // check, no new playback listener and no pipView lookup.
        if (AppState.showOnboarding) {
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
                // When a playlist load is pending or a channel was selected elsewhere, focus goes
                // to the selected row's view. If that lookup throws, focus falls back to the
                // fragment's other view. Otherwise the list is scrolled back to the saved
                // position.
                if (AppState.loadPlaylistPending || ChannelList.selected != null) {
                    try {
                        mainFragment.S0().c().a.requestFocus();
                    } catch (Exception e) {
                        mainFragment.B0().requestFocus();
                    }
                } else {
                    mainFragment.scheduleRefresh(AppState.scrollPos, true, false);
                }
            } else {
                playerView.requestFocus();
            }
            c.e.a.c.a_2.J0(this);
            // The stall check is started here and stopped first thing in onPause, so it only runs
            // while the activity is in the foreground. The onboarding branch never starts it.
            stallCheckCallbacks.start(this, stallCheckTask, AppState.connectTimeoutMs);
            playbackListener = new MainPlaybackListener();
            // The surface view is used when it is forced or when the texture view is turned off.
            // Otherwise the texture view is used.
            pipView = findViewById(
                    AppState.forceSurfaceView || !AppState.useTextureView ? R.id.pipSurfaceView : R.id.pipTextureView);
            // ------------------------------------------------------------------
            // Resume playback or restore the last channel
            // ------------------------------------------------------------------
            if (AppState.resumePlayback && (player != null && !player.r())) {
                playChannelAt(AppState.scrollPos);
            } else if (ChannelList.selected == null) {
                restoreLastChannel();
                if (AppState.loadPlaylistPending || favoritesOnly) {
                    if (favoritesOnly) {
                        addPlaylistSystemEntries();
                        playlistView.requestFocus();
                    }
                } else {
                    setProgressVisible(true, R.string.message_pb_loading_playlist);
                    // A playlist load that had failed is retried on resume while the loading
                    // indicator is shown.
                    if (AppState.playlistLoadStatus.equalsIgnoreCase("failed")) {
                        refreshPlayback(false);
                    }
                }
            } else {
                // ChannelList.selected is set before AceSearchActivity starts, so a non-null value
                // here means a channel came back from that screen. Its URL is copied into the
                // list, persisted by type, and then cleared so the next resume does not apply it
                // again.
                saveLastChannel(ChannelList.selected);
                restoreLastChannel();
                // copy the selected channel's url into the channel list
                int overrideIndex = ChannelList.indexOfId(ChannelList.selected.id);
                if (overrideIndex >= 0) {
                    ChannelList.channels.get(overrideIndex).videoUrl = ChannelList.selected.videoUrl;
                }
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
                    int listIndex = c.e.a.c.a_2.J(AppState.categories,
                            "fav_tag",
                            ChannelList.selected.favTag);
                    // A negative index leaves the categories unchanged.
                    if (listIndex >= 0) {
                        try {
                            AppState.categories.getJSONObject(listIndex).put(
                                    "url",
                                    ChannelList.selected.videoUrl);
                        } catch (Exception e) {
                            AppUtils.logMessage(true,
                                    "Error changing found channel url: " + e.toString());
                        }
                    }
                }
                // Clearing must come before saveSettings. Otherwise a later resume would take this
                // branch again and overwrite the list a second time.
                ChannelList.selected = null;
                saveSettings();
            }
        }
    }

}
