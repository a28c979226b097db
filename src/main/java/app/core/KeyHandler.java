/*
 * Routes remote-control key events on MainActivity's playback screen to its overlays, channel
 * switching, EPG info panel, PiP window placement and radio station stepping. Until
 * AppState.channelsLoaded is true, every key is swallowed with a toast. Back is split across
 * key-down and key-up: a long-press down sets consumeBack and calls scheduleUiTask(true, true),
 * and the matching up only clears the flag, while a short press does its work on the up event.
 * Other keys act on key-down and read and write the static state in AppState and ChannelList, so
 * their effect depends on scrollPos, loadPlaylistPending and which layouts are visible.
 */
package app.core;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.util.ErrorLogger;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import org.json.JSONArray;
import org.json.JSONObject;
import org.threeten.bp.format.DateTimeFormatter;

/**
 * The return value of onKey tells the view system whether the key was consumed; false lets the
 * focused view or the activity handle it too, which is what most Left, Right and media paths
 * return.
 */
public class KeyHandler implements View.OnKeyListener {
    public final MainActivity activity;
    /**
     * True from a long-press Back key-down until the next Back key-up, so that key-up does not
     * also run the short-press close or play path.
     */
    public boolean consumeBack;

    public KeyHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.consumeBack = false;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Returns true, so even Back is consumed and never reaches the activity while channels
        // load.
        if (!AppState.channelsLoaded) {
            this.activity.showToast(R.string.toast_channels_loading, false, true);
            return true;
        }
        // Tested on the event's flags, so only events the system marked as a long press count; the
        // first down of a held key carries no such flag and is treated as a short press.
        boolean isLongPress = (keyEvent.getFlags() & KeyEvent.FLAG_LONG_PRESS) == KeyEvent.FLAG_LONG_PRESS;
        int originalKeyCode = keyEvent.getKeyCode();
        // On key-up only Back is handled; other keys return false.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            if (originalKeyCode != KeyEvent.KEYCODE_BACK) {
                return false;
            }
            // Short Back release with no pending long press. The PiP check comes first; without a
            // shown PiP view, the press closes only the first shown of epgInfo, epgLayout,
            // qrCodeLayout and controlsLayout, in that order, and only when none of them is shown
            // does it act on playback.
            if (!this.consumeBack && !isLongPress) {
                View pipView = this.activity.pipView;
                if (pipView == null || !pipView.isShown()) {
                    if (this.activity.findViewById(R.id.epgInfo).isShown()) {
                        // Alpha is reset to 0 to match the state the fade-out
                        // below leaves it in.
                        this.activity.findViewById(R.id.epgInfo).setVisibility(View.GONE);
                        this.activity.findViewById(R.id.epgInfo).setAlpha(0.0f);
                    } else if (this.activity.epgLayout.isShown()) {
                        this.activity.epgLayout.setVisibility(View.GONE);
                        SimpleExoPlayer radioPlayer = this.activity.player;
                        // The same player.getVolume() == 0 test gates the stop/replay path below and the
                        // radio branches further down.
                        if (radioPlayer != null && radioPlayer.getVolume() == 0.0f) {
                            this.activity.showToast(R.string.toast_radio_press_back, true, false);
                        }
                    } else {
                        // The QR layout returns at once; the result is the same true as the common
                        // return after the chain.
                        if (this.activity.findViewById(R.id.qrCodeLayout).isShown()) {
                            this.activity.findViewById(R.id.qrCodeLayout).setVisibility(View.GONE);
                            return true;
                        }
                        if (this.activity.controlsLayout.isShown()) {
                            this.activity.controlsLayout.setVisibility(View.GONE);
                            // Focus returns to playerView, since any focused view inside
                            // controlsLayout is now hidden.
                            this.activity.playerView.requestFocus();
                        } else {
                            SimpleExoPlayer radioPlayer = this.activity.player;
                            // Outside radio mode (no player, or a volume other than 0), a pending
                            // playlist load reopens the playlist dialog; otherwise a selection
                            // that differs from scrollPos is stored in lastIndex and played. A
                            // negative selectedIndex, or one equal to scrollPos, does nothing.
                            if (radioPlayer == null || radioPlayer.getVolume() != 0.0f) {
                                if (AppState.loadPlaylistPending) {
                                    this.activity.showPlaylistDialog(this.activity.getString(R.string.toast_please_select_playlist), true);
                                } else if (AppState.selectedIndex >= 0 && AppState.selectedIndex != AppState.scrollPos) {
                                    AppState.lastIndex = AppState.selectedIndex;
                                    this.activity.playChannel(AppState.selectedIndex);
                                }
                            } else {
                                // In radio mode (volume 0), Back stops the player and starts the
                                // channel at scrollPos again.
                                this.activity.stopPlayer();
                                this.activity.startChannel(AppState.scrollPos);
                            }
                        }
                    }
                } else {
                    // While the PiP view is shown, Back switches to the PiP channel (previousIndex) if
                    // it differs from the playing position.
                    this.activity.scheduleUiTask(false, false);
                    int targetChannelIndex = this.activity.previousIndex;
                    if (targetChannelIndex != AppState.scrollPos) {
                        this.activity.playChannel(targetChannelIndex);
                    }
                }
            } else {
                // Release of a long press: its action already ran on key-down, so only the flag is
                // cleared and the next Back release behaves normally again.
                this.consumeBack = false;
            }
            // Every Back release is consumed, whichever branch ran.
            return true;
        } else if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            // Any other action, such as ACTION_MULTIPLE, is passed on unhandled.
            return false;
        } else {
            // Every Back key-down is consumed; a short press does nothing here so that its action
            // runs once, on key-up.
            if (originalKeyCode == KeyEvent.KEYCODE_BACK) {
                MainActivity mainActivity = this.activity;
                if (isLongPress) {
                    this.consumeBack = true;
                    mainActivity.scheduleUiTask(true, true);
                }
                return true;
            }
            // A long press of Left toggles the controls/debug overlay. Left has no
            // return of its own; it falls through the chains below and ends at the return false
            // for non-media keys.
            if (originalKeyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (isLongPress) {
                    if (this.activity.controlsLayout.isShown()) {
                        this.activity.controlsLayout.setVisibility(View.GONE);
                        this.activity.playerView.requestFocus();
                    } else {
                        this.activity.controlsLayout.setVisibility(View.VISIBLE);
                        this.activity.debugView.setText(AppUtils.logBuffer);
                        this.activity.debugView.setFocusable(true);
                        // Posting lets the new log text be laid out before scrolling. FOCUS_DOWN
                        // jumps to the newest line.
                        this.activity.findViewById(R.id.scrollDebug).post(new Runnable() {
                            @Override
                            public void run() {
                                ((ScrollView) KeyHandler.this.activity.findViewById(R.id.scrollDebug)).fullScroll(View.FOCUS_DOWN);
                            }
                        });
                        this.activity.updateDebugInfo();
                        // QrLayoutHider runs 1000 ms after the overlay opens, through its own
                        // DelayedTaskScheduler instance.
                        new DelayedTaskScheduler().scheduleDelayed(this.activity, new QrLayoutHider(this), 1000L);
                    }
                } else {
                    // Short Left press: the PiP window moves when it is shown and no browsing view
                    // is up; otherwise, with neither browsing nor the EPG visible, a QR code for
                    // the current channel is shown.
                    View pipView = this.activity.pipView;
                    if (pipView != null && pipView.isShown() && !this.activity.isBrowsingVisible()) {
                        // Moves the PiP window to the left
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.activity.pipView.getLayoutParams();
                        int gravity = layoutParams.gravity;
                        // Traced gravity values: 53 becomes 51, 85 becomes 83, 51 becomes 83, 83
                        // becomes 51, and any other value becomes 51.
                        layoutParams.gravity = ((gravity != 53 && gravity != 85) ? gravity != 51 : gravity == 53) ? 51 : 83;
                        this.activity.pipView.setLayoutParams(layoutParams);
                    } else if (!this.activity.isBrowsingVisible() && !this.activity.epgVisible) {
                        List<Channel> list = ChannelList.channels;
                        if (list != null) {
                            int i = AppState.scrollPos;
                            // scrollPos is bounds-checked before get, so a negative or too-large
                            // position shows the loading toast instead of throwing.
                            if (i < 0 || i >= list.size()) {
                                this.activity.showToast(R.string.toast_channels_loading, false, true);
                            } else {
                                // The QR code is built from the current channel's videoUrl.
                                this.activity.showQrCode(ChannelList.channels.get(AppState.scrollPos).videoUrl);
                            }
                        } else {
                            this.activity.showToast(R.string.toast_channels_loading, false, true);
                        }
                    }
                }
            }
            // The Right branch always returns false, so focused views still receive
            // the key.
            if (originalKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                View pipView = this.activity.pipView;
                if (pipView != null && pipView.isShown() && !this.activity.isBrowsingVisible()) {
                    // Moves the PiP window to the right
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.activity.pipView.getLayoutParams();
                    int gravity = layoutParams.gravity;
                    // Traced gravity values: 51 becomes 53, 83 becomes 85, 53 becomes 85, 85
                    // becomes 53, and any other value becomes 53.
                    layoutParams.gravity = ((gravity != 51 && gravity != 83) ? gravity != 53 : gravity == 51) ? 53 : 85;
                    this.activity.pipView.setLayoutParams(layoutParams);
                } else {
                    // While browsing or the EPG is visible, Right does nothing here and passes on.
                    if (this.activity.isBrowsingVisible() || this.activity.epgVisible) {
                        return false;
                    }
                    SimpleExoPlayer radioPlayer = this.activity.player;
                    // Radio mode needs player, radioPlayer and a player volume of exactly 0; this
                    // branch returns false on every path.
                    if (radioPlayer != null && this.activity.radioPlayer != null && radioPlayer.getVolume() == 0.0f) {
                        // In radio mode the station list is shown
                        JSONArray radioList;
                        // The assignment inside the condition reads radioStations once; the
                        // station dialog opens only while epgLayout is shown and the array has at
                        // least one entry, and otherwise the current channel's info is shown.
                        if (this.activity.epgLayout.isShown() && (radioList = this.activity.radioStations) != null && radioList.length() > 0) {
                            AlertDialog dialog = this.activity.showJsonDialog(this.activity.radioStations);
                            // If showJsonDialog or getWindow gives null, the window attributes are
                            // left untouched.
                            if (dialog != null) {
                                Window window = dialog.getWindow();
                                if (window != null) {
                                    WindowManager.LayoutParams attributes = window.getAttributes();
                                    int screenHeight = this.activity.screenHeight;
                                    // The dialog fills the space above the EPG layout. For
                                    // example, a screen height of 1080 and a layout height of 200
                                    // gives 880. An unknown height (0 or less) falls back to 300
                                    // px.
                                    attributes.height = screenHeight > 0 ? screenHeight - this.activity.epgLayout.getHeight() : 300;
                                    attributes.gravity = Gravity.BOTTOM;
                                    // Clearing FLAG_DIM_BEHIND keeps the content behind
                                    // the dialog undimmed.
                                    attributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                                    window.setAttributes(attributes);
                                }
                            }
                        } else {
                            this.activity.showChannelInfo(AppState.scrollPos);
                        }
                        return false;
                    }
                    // The info panel is filled only while epgInfo is not VISIBLE. Otherwise
                    // Right may open the full EPG.
                    if (this.activity.findViewById(R.id.epgInfo).getVisibility() != View.VISIBLE) {
                        // Placeholder strings stay in place for any field the programme data
                        // lacks; the next-programme title and description both start as
                        // epg_no_information.
                        String currentTitle = this.activity.getString(R.string.epg_no_title);
                        String currentDesc = this.activity.getString(R.string.epg_no_description);
                        String nextTitle = this.activity.getString(R.string.epg_no_information);
                        String nextDesc = this.activity.getString(R.string.epg_no_information);
                        // SimpleDateFormat built from a pattern alone uses the default locale and
                        // time zone, so start and end show as local 24-hour times such as 21:05.
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                        EpgManager storage = this.activity.currentEpg;
                        // A null currentEpg skips every lookup and goes to the playlist-pending
                        // check after this block.
                        if (storage != null) {
                            if (!storage.isLoaded) {
                                this.activity.showToastText(this.activity.getString(R.string.toast_epg_is_loading), false, true);
                                this.activity.showChannelInfo(AppState.scrollPos);
                                return false;
                            }
                            List<TimedEntry> programmes = storage.programmes;
                            // The first operand is just a non-empty test on programmes; the
                            // channel index must also be below the list size before the channel is
                            // read.
                            if ((programmes == null || programmes.isEmpty() ? 0 : 1) != 0 && AppState.scrollPos < ChannelList.channels.size()) {
                                String channelName = ChannelList.channels.get(AppState.scrollPos).displayName();
                                // The current programme is looked up by the channel's displayName,
                                // while the panel header later shows its name field.
                                TimedEntry currentTimedEntry = this.activity.currentEpg.getCurrentProgramme(channelName);
                                EpgManager adapter = this.activity.currentEpg;
                                Objects.requireNonNull(adapter);
                                // Finds the programme on air and takes the one after it as the next programme
                                TimedEntry nextTimedEntry = null;
                                // Any exception from this lookup is logged below, and the panel is
                                // still built from whatever was found by then.
                                try {
                                    if (adapter.isLoaded) {
                                        ArrayList<TimedEntry> programmeList = (ArrayList) adapter.getProgrammes(channelName);
                                        Iterator<TimedEntry> it = programmeList.iterator();
                                        while (it.hasNext()) {
                                            TimedEntry timedEntry = it.next();
                                            // Only the first active entry in list order counts.
                                            // Example: [A ended, B active, C upcoming] finds B at
                                            // index 1, and the next programme becomes C; if B were
                                            // last, nextTimedEntry becomes null.
                                            if (timedEntry.isActive()) {
                                                nextTimedEntry = timedEntry;
                                                break;
                                            }
                                        }
                                        if (nextTimedEntry != null) {
                                            int nextIndex = programmeList.indexOf(nextTimedEntry);
                                            if (nextIndex < programmeList.size() - 1) {
                                                nextTimedEntry = programmeList.get(nextIndex + 1);
                                            } else {
                                                nextTimedEntry = null;
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    ErrorLogger.logError(e, ErrorLogger.newMessage("Error getting next programme: "), true);
                                }
                                // The panel opens if either programme is known; a programme that
                                // is not found leaves its times blank and its texts at the
                                // placeholders.
                                if (currentTimedEntry != null || nextTimedEntry != null) {
                                    String currentStart = "";
                                    String currentEnd = "";
                                    String nextStart = "";
                                    String nextEnd = "";
                                    int currentDuration = 0;
                                    if (currentTimedEntry != null) {
                                        // The entry's url field supplies the title and its token
                                        // field the description; null fields keep the
                                        // placeholders.
                                        if (currentTimedEntry.url != null) {
                                            currentTitle = currentTimedEntry.url;
                                        }
                                        if (currentTimedEntry.token != null) {
                                            currentDesc = currentTimedEntry.token;
                                        }
                                        currentStart = formatter.format(currentTimedEntry.start);
                                        currentEnd = formatter.format(currentTimedEntry.end);
                                        // Duration in whole seconds, rounded: 20:00 to 20:45 is
                                        // 2,700,000 ms, giving 2700. It becomes the progress bar's
                                        // maximum; with no current programme it stays 0.
                                        currentDuration = Math.round(((float) (currentTimedEntry.end.getTime() - currentTimedEntry.start.getTime())) / 1000.0f);
                                    }
                                    if (nextTimedEntry != null) {
                                        // Unlike the placeholders set above, a known next
                                        // programme with a null field falls back to epg_no_title
                                        // or epg_no_description.
                                        nextTitle = nextTimedEntry.url != null ? nextTimedEntry.url : this.activity.getString(R.string.epg_no_title);
                                        nextDesc = nextTimedEntry.token != null ? nextTimedEntry.token : this.activity.getString(R.string.epg_no_description);
                                        nextStart = formatter.format(nextTimedEntry.start);
                                        nextEnd = formatter.format(nextTimedEntry.end);
                                    }
                                    ((TextView) this.activity.findViewById(R.id.tvCurrentTitle)).setText(currentTitle);
                                    ((TextView) this.activity.findViewById(R.id.tvCurrentTime)).setText(currentStart + " ~ " + currentEnd);
                                    TextView currentDescView = (TextView) this.activity.findViewById(R.id.tvCurrentDesc);
                                    currentDescView.setText(currentDesc);
                                    ((ProgressBar) this.activity.findViewById(R.id.pbCurrent)).setMax(currentDuration);
                                    ((TextView) this.activity.findViewById(R.id.tvNextTitle)).setText(nextTitle);
                                    ((TextView) this.activity.findViewById(R.id.tvNextTime)).setText(nextStart + " ~ " + nextEnd);
                                    TextView nextDescView = (TextView) this.activity.findViewById(R.id.tvNextDesc);
                                    nextDescView.setText(nextDesc);
                                    // The full EPG layout is hidden while the info panel is on
                                    // screen.
                                    this.activity.epgLayout.setVisibility(View.GONE);
                                    // The header uses scrollPos, already checked against the
                                    // channel count above.
                                    this.activity.epgChannelNameView.setText(ChannelList.channels.get(AppState.scrollPos).name);
                                    DateTimeFormatter epgTimeFormatter = DateTimeFormatter.ofPattern("HH:mm");
                                    DelayedTaskScheduler playlistUpdater = new DelayedTaskScheduler();
                                    // Alpha goes back to 1 because an earlier fade-out or Back
                                    // press leaves it at 0.
                                    this.activity.findViewById(R.id.epgInfo).setAlpha(1.0f);
                                    this.activity.findViewById(R.id.epgInfo).setVisibility(View.VISIBLE);
                                    // ProgressUpdater receives this same scheduler, both
                                    // description views, an HH:mm threeten formatter and the
                                    // current entry, which may be null.
                                    playlistUpdater.scheduleOnUi(this.activity, new ProgressUpdater(this.activity, currentDescView, nextDescView, epgTimeFormatter, currentTimedEntry, playlistUpdater));
                                    // The panel fades out over 1000 ms after a 20000 ms delay,
                                    // then HideEpgInfoTask runs; a Back press before then hides it
                                    // at once.
                                    this.activity.findViewById(R.id.epgInfo).animate().alpha(0.0f).setDuration(1000L).setStartDelay(20000L).withEndAction(new HideEpgInfoTask(this.activity));
                                    return false;
                                }
                                // No programme is known for this channel: the full EPG opens if
                                // openEpgWhenMissing is set, otherwise a toast and the channel
                                // info are shown.
                                if (AppState.openEpgWhenMissing) {
                                    this.activity.toggleEpg(true);
                                    return false;
                                }
                                this.activity.showToastText(this.activity.getString(R.string.toast_no_epg_for_current), false, true);
                                this.activity.showChannelInfo(AppState.scrollPos);
                                return false;
                            }
                            // Reached when the EPG is loaded but has no programmes, or scrollPos
                            // is not below the channel count.
                            this.activity.showToastText(this.activity.getString(R.string.toast_epg_not_loaded), false, true);
                            this.activity.showChannelInfo(AppState.scrollPos);
                            return false;
                        }
                        // With no EPG object at all, the message depends on whether a playlist
                        // load is pending; both paths then show the channel info. The not-loaded
                        // toast here passes true as its second argument, unlike the other
                        // not-loaded calls.
                        if (AppState.loadPlaylistPending) {
                            this.activity.showToast(R.string.toast_channels_loading, false, true);
                        } else {
                            this.activity.showToastText(this.activity.getString(R.string.toast_epg_not_loaded), true, true);
                        }
                        this.activity.showChannelInfo(AppState.scrollPos);
                    } else if (AppState.openEpgWhenMissing) {
                        this.activity.toggleEpg(true);
                    }
                }
                // Right never consumes the key.
                return false;
            } else if (originalKeyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Up and Down pass through while browsing or the EPG is visible.
                if (this.activity.isBrowsingVisible() || this.activity.epgVisible) {
                    return false;
                }
                // While the controls are VISIBLE, the key goes to them instead of changing
                // channel.
                if (this.activity.controlsLayout.getVisibility() == View.VISIBLE) {
                    return false;
                }
                List<Channel> channels = ChannelList.channels;
                // Channel switching needs a loaded list and no pending playlist load; otherwise
                // the loading toast shows and the key is still consumed.
                if (channels != null && !AppState.loadPlaylistPending) {
                    // Normally Up moves to scrollPos + 1 and wraps from the last channel to 0:
                    // with 10 channels, 9 goes to 0. invertButtons reverses this, moving to
                    // scrollPos - 1 and wrapping from 0 to the last channel.
                    if (AppState.invertButtons) {
                        if (AppState.scrollPos > 0) {
                            this.activity.playChannel(AppState.scrollPos - 1);
                            return true;
                        }
                        this.activity.playChannel(ChannelList.channels.size() - 1);
                    } else if (AppState.scrollPos < ChannelList.channels.size() - 1) {
                        this.activity.playChannel(AppState.scrollPos + 1);
                    } else {
                        this.activity.playChannel(0);
                    }
                } else {
                    this.activity.showToast(R.string.toast_channels_loading, false, true);
                }
                // Up is consumed on every path that reaches here.
                return true;
            } else if (originalKeyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                if (this.activity.isBrowsingVisible() || this.activity.epgVisible) {
                    return false;
                }
                if (this.activity.controlsLayout.getVisibility() == View.VISIBLE) {
                    return false;
                }
                List<Channel> channels = ChannelList.channels;
                if (channels != null && !AppState.loadPlaylistPending) {
                    // Down mirrors Up: normally scrollPos - 1, wrapping from 0 to the last
                    // channel, and with invertButtons scrollPos + 1, wrapping from the last
                    // channel to 0.
                    if (AppState.invertButtons) {
                        if (AppState.scrollPos < ChannelList.channels.size() - 1) {
                            this.activity.playChannel(AppState.scrollPos + 1);
                        } else {
                            this.activity.playChannel(0);
                        }
                    } else if (AppState.scrollPos > 0) {
                        this.activity.playChannel(AppState.scrollPos - 1);
                    } else {
                        this.activity.playChannel(ChannelList.channels.size() - 1);
                    }
                } else {
                    this.activity.showToast(R.string.toast_channels_loading, false, true);
                }
                // Down is consumed on every path that reaches here.
                return true;
            } else {
                // Each of these keys moves to the next station in radioStations, wrapping to
                // the first. The key then falls through to the return false below, so it is never
                // consumed.
                if (originalKeyCode == KeyEvent.KEYCODE_MEDIA_NEXT || originalKeyCode == KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD || originalKeyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || originalKeyCode == KeyEvent.KEYCODE_MEDIA_STEP_FORWARD) {
                    // Station stepping applies only after radioStarted, with a player whose volume
                    // is exactly 0; otherwise the key passes on.
                    if (!this.activity.radioStarted || this.activity.player == null || this.activity.player.getVolume() != 0.0f) {
                        return false;
                    }
                    // A negative index from findCurrentChannelIndex leaves playback unchanged.
                    int currentIndex = this.activity.findCurrentChannelIndex(this.activity.radioStations);
                    if (currentIndex >= 0) {
                        try {
                            // Example with 5 stations: index 2 plays station 3, and index 4 wraps
                            // to station 0.
                            if (currentIndex < this.activity.radioStations.length() - 1) {
                                currentIndex++;
                                // org.json's getJSONObject and getString throw JSONException on a
                                // missing entry or key; it is logged, and the key still passes on.
                                JSONObject channelJson = this.activity.radioStations.getJSONObject(currentIndex);
                                this.activity.playInternetRadio(channelJson.getString("name"), channelJson.getString("url"));
                            } else {
                                JSONObject channelJson = this.activity.radioStations.getJSONObject(0);
                                this.activity.playInternetRadio(channelJson.getString("name"), channelJson.getString("url"));
                            }
                        } catch (Exception ex) {
                            ErrorLogger.logError(ex, ErrorLogger.newMessage("Error skipping radio track: "), true);
                        }
                    }
                }
                // Each of these keys moves to the previous station, wrapping to the last.
                // Every path returns false.
                if (originalKeyCode != KeyEvent.KEYCODE_MEDIA_PREVIOUS && originalKeyCode != KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD && originalKeyCode != KeyEvent.KEYCODE_MEDIA_REWIND && originalKeyCode != KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD) {
                    // Any other key code, Left included, ends here unconsumed.
                    return false;
                }
                if (this.activity.radioStarted && this.activity.player != null && this.activity.player.getVolume() == 0.0f) {
                    int currentIndex = this.activity.findCurrentChannelIndex(this.activity.radioStations);
                    if (currentIndex >= 0) {
                        try {
                            // Example with 5 stations: index 3 plays station 2, and index 0 wraps
                            // to station 4.
                            if (currentIndex > 0) {
                                JSONObject previousChannel = this.activity.radioStations.getJSONObject(currentIndex - 1);
                                this.activity.playInternetRadio(previousChannel.getString("name"), previousChannel.getString("url"));
                                return false;
                            }
                            JSONObject previousChannel = this.activity.radioStations.getJSONObject(this.activity.radioStations.length() - 1);
                            this.activity.playInternetRadio(previousChannel.getString("name"), previousChannel.getString("url"));
                            return false;
                        } catch (Exception ex) {
                            ErrorLogger.logError(ex, ErrorLogger.newMessage("Error switching to previous radio track: "), true);
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }
    }
}
