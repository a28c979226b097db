/*
 * Drives MainActivity under Robolectric as a TV remote would. It covers zapping, playback retries
 * and stall restarts, frame-rate measurement and display modes, picture-in-picture, the on-screen
 * info, the debug overlay and the main-screen key map. setUp puts the static AppState and
 * ChannelList fields back to known values, because they outlive each test, and seeds the
 * preferences with one demo playlist. startMain builds the activity, then loadChannels selects
 * three channels through the GridActivity the app launches. key() sends remote key events to the
 * decor view once any background browser refresh has ended. waitFor pumps the main looper and
 * sleeps so the player and worker threads can progress.
 */
package org.galletor.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.core.AppState;
import app.core.AppUtils;
import app.core.ChannelList;
import app.core.FrameRateListener;

import java.time.Duration;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Jobs 27-32: zapping, playback resilience, frame rate, PiP, on-screen info and the main-screen key map. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlaybackKeysJobsTest {
  /**
   * Saved both as the default playlist and as the only pl_data entry; loadChannels expects its
   * list to offer Demo Movies, Demo News and Demo Sport.
   */
  private static final String DEMO = "https://demo.example/api/playlist/demo.m3u";
  /**
   * Prefix of a stream URL with the id appended; the locked last-channel test builds its saved URL
   * from it.
   */
  private static final String ENGINE = "http://127.0.0.1:6878/ace/getstream?id=";
  /**
   * Set by buildMain; tearDown runs the controller down to destroy, and both stay null in the test
   * that never builds the main screen.
   */
  private MainActivity main;
  private ActivityController<MainActivity> controller;

  @Before
  public void setUp() throws Exception {
    TestHost.setUp();
    // A TV has no touch screen: D-pad keys reach the focused view.
    ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
    // The app keeps its state in static fields that survive between tests in one JVM, so each is
    // reset here; the timeouts return to 10000 and 5000 because one test lowers the read timeout.
    AppState.authorized = false;
    AppState.playlist = null;
    AppState.loadPlaylistPending = false;
    AppState.channelsLoaded = false;
    AppState.favoriteKeys = null;
    ChannelList.selected = null;
    ChannelList.channels = null;
    ChannelList.recentChannels = null;
    AppState.scrollPos = 0;
    AppState.invertButtons = false;
    AppState.nextChannelOnError = false;
    AppState.useSurface = false;
    AppState.surfaceTested = false;
    AppState.lastFrameRate = 0;
    AppState.fixedFrameRate = 0;
    AppState.unlockAttempts = 0;
    AppState.readTimeoutMs = 10000;
    AppState.connectTimeoutMs = 5000;
    AppState.frameRates = null;
    // commit writes synchronously, so the activity built next already sees first_run false and the
    // demo playlist as the current and only one.
    prefs().edit().putBoolean("first_run", false).putString("pl_default", DEMO)
        .putString("pl_data", "[{\"name\":\"demo\",\"url\":\"" + DEMO + "\"}]").commit();
  }

  @After
  public void tearDown() {
    // Leaving the screen stops its players and its retry and watchdog timers before the next test.
    if (controller != null) controller.pause().stop().destroy();
    // A PiP player that a test started is released here as well, and the app ticker is stopped so
    // it cannot run on into the next test.
    if (main != null && main.secondaryPlayer != null) main.secondaryPlayer.release();
    AppUtils.stopTicker();
  }

  /**
   * The preference file named by the package in mode 0 (MODE_PRIVATE), the same one the app reads.
   */
  private static SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("org.galletor.ace", 0);
  }

  /** The main screen playing the first of the demo playlist's three channels. */
  private void startMain() {
    buildMain();
    loadChannels();
  }

  /** Loads the list and selects the channels through the grid the app opens (as AceGridLogoJobsTest does). */
  private void loadChannels() {
    // The backend sign-in starts the playlist load; the wait ends when no load is pending, the
    // full channel list is present and the engine status reads ok.
    main.requestBackendAuth();
    waitFor(() -> !AppState.loadPlaylistPending && ChannelList.recentChannels != null
        && !ChannelList.recentChannels.isEmpty() && "ok".equals(AppState.aceStatus));
    // The intent the app started for GridActivity is used to build that activity, so the grid sees
    // exactly what the app sent.
    Intent gridIntent = shadowOf(main).getNextStartedActivity();
    GridActivity grid = Robolectric.buildActivity(GridActivity.class, gridIntent).setup().get();
    // Each name is searched and its first result clicked, which selects that channel; the other
    // tests rely on index 0 being Demo Movies and index 2 Demo Sport, which leaves 1 for Demo
    // News.
    for (String name : new String[] {"Demo Movies", "Demo News", "Demo Sport"}) {
      grid.searchQuery = name;
      grid.refreshResults();
      AdapterView<?> list = grid.movieGrid;
      list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getItemIdAtPosition(0));
      // A short looper run lets each click's work finish before the next search replaces the
      // results.
      idle(100);
    }
    // The grid is finished and its cancel result is handed back to the main screen, which then
    // plays; the wait asks for three channels with the first one playing.
    grid.finish();
    shadowOf(main).receiveResult(gridIntent, Activity.RESULT_CANCELED, null);
    waitFor(() -> ChannelList.channels.size() == 3 && playingAt(0));
  }

  /** Starts the main screen as the launcher does. */
  private void buildMain() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    main = controller.get();
  }

  private static void idle(long ms) {
    // Advances the paused main looper's clock by ms, running every task due in that span, delayed
    // ones included.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Runs the main looper while the player's and the app's threads work, up to a minute. */
  private static void waitFor(BooleanSupplier done) {
    // At most 600 rounds of 100 ms looper time plus 50 ms real sleep: about 60 s of looper time
    // and about 90 s of wall clock; an interrupt ends the loop early and leaves the decision to
    // the final assert.
    for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
      idle(100);
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        return;
      }
    }
    // On a timeout the message carries at most the last 5000 characters of the app log.
    assertTrue("timed out " + AppUtils.logBuffer.substring(Math.max(0, AppUtils.logBuffer.length() - 5000)), done.getAsBoolean());
  }

  /**
   * Presses a remote key on the focused player view as the launcher does: down, (held: a repeat flagged
   * long press), up. Each channel start refreshes the hidden browser from a background thread, and the
   * refresh can move the focus into it (the first one to its headers). On a device it lands long before
   * a person's next key, so the key waits for it to land; then the player view takes the focus.
   */
  private void key(int code, boolean hold) {
    View view = main.getWindow().getDecorView();
    // A null future means no browser refresh has run yet, so there is nothing to wait for.
    waitFor(() -> MainFragment.backgroundExecutor.future == null || MainFragment.backgroundExecutor.future.isDone());
    // Runs the tasks the refresh posted, including a focus move, before the player view takes the
    // focus back.
    shadowOf(Looper.getMainLooper()).idle();
    main.playerView.requestFocus();
    long now = SystemClock.uptimeMillis();
    view.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
    // Every event shares downTime now; a held key adds, after 600 ms of looper time, a repeat
    // (count 1) flagged FLAG_LONG_PRESS at now+500, and the up event is dated now+600 when held
    // and now+100 otherwise.
    if (hold) {
      idle(600);
      view.dispatchKeyEvent(new KeyEvent(now, now + 500, KeyEvent.ACTION_DOWN, code, 1, 0, -1, 0, KeyEvent.FLAG_LONG_PRESS));
    }
    view.dispatchKeyEvent(new KeyEvent(now, now + (hold ? 600 : 100), KeyEvent.ACTION_UP, code, 0));
  }

  private static String uri(com.google.android.exoplayer2.SimpleExoPlayer player) {
    // Empty when there is no player or no current item, so a contains check fails instead of
    // throwing.
    return player == null || player.getCurrentMediaItem() == null ? "" : player.getCurrentMediaItem().playbackProperties.uri.toString();
  }

  /** The main player plays the channel at index (its stream id is in the URL) and scrollPos is there. */
  private boolean playingAt(int index) {
    // All conditions must hold at once: the index exists, scrollPos is on it, the player is
    // playing, and its current URI contains that channel's stream id.
    return ChannelList.channels != null && ChannelList.channels.size() > index && AppState.scrollPos == index
        && main.player != null && main.player.isPlaying() && uri(main.player).contains(streamId(index));
  }

  private static String streamId(int index) {
    String url = ChannelList.channels.get(index).videoUrl;
    // Takes the text after the last '=' when the URL has one, else after the last '/': a URL
    // ending in ?id=abc gives abc, and one ending in /none.ts gives none.ts.
    return url.substring(url.lastIndexOf(url.contains("=") ? '=' : '/') + 1);
  }

  private static boolean logged(String text) {
    // logBuffer is the app's in-memory log; several tests clear it so they check only the messages
    // that come after.
    return AppUtils.logBuffer.contains(text);
  }

  private static AlertDialog dialog() {
    // The latest dialog Robolectric recorded, whether or not it still shows.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  // ---- job 27: zapping, zap-back, last channel ----

  @Test
  public void upDownZapWithWrapBackZapsBackAndResumeRestoresTheLastChannel() {
    startMain();
    // Up from 0 goes to 1, and Back returns to the channel watched before, 0; Down from 0 wraps to
    // the last channel, 2, and Up from 2 wraps back to 0.
    key(KeyEvent.KEYCODE_DPAD_UP, false);
    waitFor(() -> playingAt(1));
    key(KeyEvent.KEYCODE_BACK, false);
    waitFor(() -> playingAt(0));
    key(KeyEvent.KEYCODE_DPAD_DOWN, false);
    waitFor(() -> playingAt(2));
    key(KeyEvent.KEYCODE_DPAD_UP, false);
    waitFor(() -> playingAt(0));
    key(KeyEvent.KEYCODE_DPAD_DOWN, false);
    waitFor(() -> playingAt(2));
    // Leaving and coming back plays the saved last channel's URL directly.
    controller.pause();
    assertTrue(prefs().getString("last_channel", "").contains("\"name\":\"Demo Sport\""));
    controller.resume();
    assertTrue(logged("Play Last Channel: loading Demo Sport"));
    waitFor(() -> playingAt(2));
  }

  // ---- job 28: start retries, stall watchdog, error to the next channel ----

  @Test
  public void stallsRestartThenReplayAndAChannelThatFailsToStartGivesWayToTheNext() {
    // With next_channel_on_error on, a channel that cannot start gives way to the next one; the
    // replay test below runs without it.
    prefs().edit().putBoolean("next_channel_on_error", true).commit();
    startMain();
    assertTrue(logged("Starting playback..."));
    // Watchdog ticks without progress of the playing player are a stall: the player is restarted.
    com.google.android.exoplayer2.SimpleExoPlayer stalled = main.player;
    // The stall check is run by hand, up to six ticks, until it has counted one stall; the
    // identity check below shows the restart reuses the same player object.
    for (int tick = 0; tick < 6 && main.stallCount == 0; tick++) main.stallCheckTask.run();
    assertEquals(1, main.stallCount);
    assertTrue(logged("Stall detected, restarting stream!"));
    waitFor(() -> playingAt(0));
    assertTrue(main.player == stalled);

    // Channel 1 is pointed at a URL that does not play, so Up starts it and the error moves
    // playback on to channel 2.
    ChannelList.channels.get(1).videoUrl = "http://127.0.0.1:6878/none.ts";
    key(KeyEvent.KEYCODE_DPAD_UP, false);
    waitFor(() -> playingAt(2));
    assertTrue(logged("Not playing, switching to another channel..."));
    // The failed channel keeps its selected flag here, while in the replay test without
    // next_channel_on_error it ends false.
    assertTrue(ChannelList.channels.get(1).selected);
    assertEquals(1, main.retryCount);
  }

  // ---- job 29: frame rate and display refresh rate ----

  @Test
  public void measuredFrameRateIsKeptPerChannelAndPicksTheMatchingRefreshRate() throws Exception {
    // Two 1080p modes, ids 1 at 60 Hz and 2 at 50 Hz; 50 Hz is a whole multiple of 25 fps and 60
    // Hz is not, and mode 2 is the one expected.
    Display.Mode hz60 = new Display.Mode(1, 1920, 1080, 60f);
    Display.Mode hz50 = new Display.Mode(2, 1920, 1080, 50f);
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, hz60, hz50);
    // In refresh sync mode the display mode follows the frame rate; the last test shows tunnel
    // mode leaves it at 0.
    prefs().edit().putString("sync_mode", "refresh").commit();
    startMain();
    String favTag = ChannelList.channels.get(0).favTag;
    assertTrue(logged("Starting frame rate measurement for " + favTag));
    // The video renderer reports frames 40 ms apart: 25 fps (no decoder renders here, so they are fed as it would).
    FrameRateListener frames = new FrameRateListener(main, main.player, false, favTag);
    // Presentation times are in microseconds, i * 40000 for i = 0..20, so there are 20 gaps of 40
    // ms each: 1000 / 40 = 25 fps.
    for (int i = 0; i <= 20; i++) frames.onVideoFrameAboutToBeRendered(i * 40000L, 0, null, null);
    idle(100);
    assertEquals(25f, AppState.lastFrameRate, 0f);
    // The rate is kept per channel under its favTag in AppState.frameRates, and saveSettings
    // writes both that map and lastFrameRate to the preferences.
    assertEquals(25.0, AppState.frameRates.getDouble(favTag), 0);
    assertEquals(2, main.getWindow().getAttributes().preferredDisplayModeId);
    main.saveSettings();
    assertEquals(25f, prefs().getFloat("last_frame_rate", 0), 0f);
    assertTrue(prefs().getString("frame_rates", "").contains(favTag));
    // The next start of that channel applies the kept rate and measures again over 1000 frames.
    key(KeyEvent.KEYCODE_DPAD_UP, false);
    waitFor(() -> playingAt(1));
    // Resetting the mode to 0 while channel 1 plays means that seeing 2 again after going back
    // proves the kept rate was applied on the new start.
    main.getWindow().getAttributes().preferredDisplayModeId = 0;
    key(KeyEvent.KEYCODE_DPAD_DOWN, false);
    waitFor(() -> playingAt(0));
    assertTrue(logged("Frame rate 25.0 found for " + favTag));
    assertTrue(logged("Starting frame rate re-measurement for " + favTag));
    assertEquals(2, main.getWindow().getAttributes().preferredDisplayModeId);
  }

  // ---- job 30: picture-in-picture ----

  @Test
  public void longOkShowsPipLeftRightMoveItLongBackSwapsAndBackTakesThePipChannel() {
    startMain();
    // The idle pool thread count before PiP, which the end of the test expects to be restored.
    int pools = TestHost.idlePoolThreads();
    // A long OK press starts PiP with the channel now playing, 0.
    key(KeyEvent.KEYCODE_DPAD_CENTER, true);
    waitFor(() -> main.pipView.isShown() && main.secondaryPlayer.isPlaying());
    assertTrue(uri(main.secondaryPlayer).contains(streamId(0)));
    // The first PiP uses the SurfaceView, the view the dialog's question is about.
    assertEquals(main.findViewById(R.id.pipSurfaceView), main.pipView);
    // The first PiP asks whether it shows; Yes keeps the SurfaceView.
    assertEquals(main.getString(R.string.dialog_title_is_pip_showing), shadowOf(dialog()).getTitle().toString());
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(100);
    assertTrue(prefs().getBoolean("use_surface", false));
    assertTrue(prefs().getBoolean("surface_tested", false));
    // No wait follows the key, so the gravity must change during the key dispatch itself.
    key(KeyEvent.KEYCODE_DPAD_RIGHT, false);
    assertEquals(85, ((FrameLayout.LayoutParams) main.pipView.getLayoutParams()).gravity);
    key(KeyEvent.KEYCODE_DPAD_LEFT, false);
    assertEquals(83, ((FrameLayout.LayoutParams) main.pipView.getLayoutParams()).gravity);
    // Zap, then long Back: PiP shows the current channel and the main player the one watched before.
    key(KeyEvent.KEYCODE_DPAD_UP, false);
    waitFor(() -> playingAt(1));
    // A held Back swaps the two: the main player returns to 0 and PiP plays 1.
    key(KeyEvent.KEYCODE_BACK, true);
    waitFor(() -> playingAt(0) && uri(main.secondaryPlayer).contains(streamId(1)));
    assertTrue(main.pipView.isShown());
    // Back while PiP shows closes it and the main player takes the PiP channel.
    key(KeyEvent.KEYCODE_BACK, false);
    waitFor(() -> playingAt(1) && !main.pipView.isShown());
    // The PiP starts and swaps handed to the UI thread leave no pool thread behind.
    assertTrue(TestHost.idlePoolThreadsBackTo(pools));
  }

  // ---- job 31: channel OSD and debug overlay ----

  @Test
  public void osdShowsChannelAndClockThenFadesAndLongLeftTogglesTheDebugOverlay() {
    startMain();
    // The OSD as Right without a guide, a radio start or a guide load shows it (animations run at once here).
    main.showChannelInfo(AppState.scrollPos);
    assertTrue(main.epgLayout.isShown());
    assertEquals("Demo Movies", main.titleView.getText().toString());
    assertTrue(main.epgProgramView.isShown());
    assertFalse(main.findViewById(R.id.radioInfo).isShown());
    idle(100);
    assertTrue(main.clockView.getText().toString().matches("\\d\\d:\\d\\d"));
    assertFalse(main.epgLayout.isShown());

    // A held Left opens the debug overlay; its stats text carries the app version, playback state,
    // error count, sign-in state and engine status.
    key(KeyEvent.KEYCODE_DPAD_LEFT, true);
    assertTrue(main.controlsLayout.isShown());
    String stats = ((TextView) main.findViewById(R.id.tvStats)).getText().toString();
    for (String line : new String[] {"App version: 1.2.372", "Playing: true", "Errors: 0", "Authorized: false", "Ace status: ok"}) {
      assertTrue(stats, stats.contains(line));
    }
    // The log pane shows the whole logBuffer as it was when the overlay opened.
    assertEquals(AppUtils.logBuffer, ((TextView) main.findViewById(R.id.tvDebug)).getText().toString());
    idle(100);
    // The log takes the focus (to scroll it); Back closes the overlay and gives the focus back to the player.
    assertTrue(main.debugView.hasFocus());
    // onBackPressed is called directly because key() would first hand the focus to the player
    // view, which would hide whether Back gives it back.
    main.onBackPressed();
    assertTrue(main.playerView.hasFocus());
    assertFalse(main.controlsLayout.isShown());
  }
  // ---- job 32: the main-screen key map ----

  @Test
  public void keyMapBeforeLoadingOnThePlayerWithInvertedButtonsAndWithOverlaysOpen() {
    buildMain();
    AppState.channelsLoaded = false; // the moment before the sign-in's answer asks for the first load
    // With channels not loaded, Up only shows the loading toast and does not zap.
    key(KeyEvent.KEYCODE_DPAD_UP, false);
    assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_channels_loading)));
    loadChannels();
    // Left: QR of the current stream; Back closes it.
    key(KeyEvent.KEYCODE_DPAD_LEFT, false);
    assertTrue(main.findViewById(R.id.qrCodeLayout).isShown());
    key(KeyEvent.KEYCODE_BACK, false);
    assertFalse(main.findViewById(R.id.qrCodeLayout).isShown());
    // invert_buttons swaps Up and Down.
    AppState.invertButtons = true;
    key(KeyEvent.KEYCODE_DPAD_UP, false);
    waitFor(() -> playingAt(2));
    key(KeyEvent.KEYCODE_DPAD_DOWN, false);
    waitFor(() -> playingAt(0));
    AppState.invertButtons = false;
    // Up/Down do not zap while the debug overlay is open.
    main.controlsLayout.setVisibility(View.VISIBLE);
    key(KeyEvent.KEYCODE_DPAD_UP, false);
    assertEquals(0, AppState.scrollPos);
    key(KeyEvent.KEYCODE_BACK, false);
    assertFalse(main.controlsLayout.isShown());
    // While a playlist loads, zapping is refused and Back asks for a playlist.
    AppState.loadPlaylistPending = true;
    key(KeyEvent.KEYCODE_DPAD_DOWN, false);
    assertEquals(0, AppState.scrollPos);
    key(KeyEvent.KEYCODE_BACK, false);
    idle(100);
    // main.dialog is the activity's current dialog, here the one Back opened while a load was
    // pending.
    assertTrue(main.dialog.isShowing());
    AppState.loadPlaylistPending = false;
    main.dialog.dismiss();
    // OK opens the channel browser.
    key(KeyEvent.KEYCODE_DPAD_CENTER, false);
    // 400 ms of looper time lets the browser open before isBrowsingVisible is checked.
    idle(400);
    assertTrue(main.isBrowsingVisible());
  }

  // ---- the rules these jobs rest on ----

  @Test
  public void lastChannelOfALockedChannelAsksForThePasswordAndAfterFiveFailuresOnlyTellsToReset() {
    // The lock set holds the tag tag1 and the saved last channel carries that tag, so creating the
    // screen meets a locked last channel.
    prefs().edit().putStringSet("parent_lock", new HashSet<>(java.util.Collections.singleton("tag1")))
        .putString("last_channel", "{\"fav_tag\":\"tag1\",\"name\":\"Locked\",\"url\":\"" + ENGINE + "1\",\"index\":0}").commit();
    buildMain();
    assertEquals(main.getString(R.string.dialog_title_enter_unlock_password), shadowOf(dialog()).getTitle().toString());
    dialog().dismiss();
    // With five failed attempts saved, the next screen only shows the reset toast and plays
    // nothing, so player stays null.
    prefs().edit().putInt("unlock_attempts", 5).commit();
    buildMain();
    assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_reset_to_unlock)));
    assertTrue(main.player == null);
  }

  @Test
  public void aFailingChannelIsReplayedWithoutNextOnErrorAndStartIsRetriedUntilPlaying() throws Exception {
    startMain();
    // Without next_channel_on_error the failing channel 1 is restarted; scrollPos stays on 1 and
    // its selected flag ends false.
    ChannelList.channels.get(1).videoUrl = "http://127.0.0.1:6878/none.ts";
    key(KeyEvent.KEYCODE_DPAD_UP, false);
    waitFor(() -> logged("Was playing, restarting same channel playback..."));
    assertEquals(1, AppState.scrollPos);
    assertFalse(ChannelList.channels.get(1).selected);

    key(KeyEvent.KEYCODE_DPAD_DOWN, false);
    waitFor(() -> playingAt(0));
    // Pausing and clearing playbackStarted make the retry loop see a start that has not happened;
    // the read timeout is lowered to 1000 ms and the log is cleared so only this run's attempts
    // count.
    main.player.pause();
    AppState.playbackStarted = false;
    AppState.readTimeoutMs = 1000;
    AppUtils.logBuffer = "";
    main.startPlaybackWithRetry(main.player, main.playbackRetryScheduler, false);
    waitFor(() -> logged("Retrying (2) playback..."));
    assertTrue(logged("Starting playback...") && logged("Retrying (1) playback..."));
    // Once the player plays again, 1.5 s of real time with no Retrying line in the log shows that
    // the retries stopped.
    main.player.play();
    waitFor(() -> main.player.isPlaying());
    AppUtils.logBuffer = "";
    Thread.sleep(1500);
    idle(100);
    assertFalse(logged("Retrying"));
  }

  @Test
  public void pipNotShowingSwitchesToTheTextureViewAndAnEngineDownRefusesPip() {
    startMain();
    // PiP starts only while the main player plays.
    key(KeyEvent.KEYCODE_DPAD_UP, false);
    waitFor(() -> playingAt(1));
    // surface_tested was reset in setUp, so this long OK opens PiP together with the question
    // dialog.
    key(KeyEvent.KEYCODE_DPAD_CENTER, true);
    waitFor(() -> main.pipView.isShown() && dialog() != null && dialog().isShowing());
    // No clears use_surface; the check for the TextureView follows 1100 ms of looper time.
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle(100);
    assertFalse(prefs().getBoolean("use_surface", true));
    assertTrue(prefs().getBoolean("surface_tested", false));
    idle(1100);
    waitFor(() -> main.pipView == main.findViewById(R.id.pipTextureView) && main.pipView.isShown());
    // A second long OK closes the open PiP.
    key(KeyEvent.KEYCODE_DPAD_CENTER, true);
    waitFor(() -> !main.pipView.isShown());
    // With the engine status set to failed, a long OK refuses PiP and shows the not-reachable
    // toast with the engine's host and port.
    AppState.aceStatus = "failed";
    key(KeyEvent.KEYCODE_DPAD_CENTER, true);
    waitFor(() -> ShadowToast.showedToast(main.getString(R.string.alert_ace_engine_not_reachable, "127.0.0.1:6878")));
  }

  @Test
  public void displayModeFollowsTheFrameRateOnlyInRefreshModeAndAFixedRateWins() {
    ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 1920, 1080, 60f),
        new Display.Mode(2, 1920, 1080, 50f), new Display.Mode(3, 1920, 1080, 47.952f), new Display.Mode(4, 1280, 720, 50f));
    // applyDisplayMode is called on a plain Activity with its own window, with no player involved.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AppState.lastFrameRate = 25f;
    // Each case is stream mode, fixed rate and expected id. Tunnel keeps 0. Refresh with no fixed
    // rate uses lastFrameRate 25 and picks 2, the 1080p 50 Hz mode and not the 720p one (4). A
    // fixed 23.976 wins over 25 and picks 3, since 47.952 is twice 23.976.
    Object[][] cases = {{"tunnel", 0f, 0}, {"refresh", 0f, 2}, {"refresh", 23.976f, 3}};
    for (Object[] c : cases) {
      // The id is reset each round so that a mode left by an earlier case cannot pass for this
      // case's result.
      activity.getWindow().getAttributes().preferredDisplayModeId = 0;
      AppState.streamMode = (String) c[0];
      AppState.fixedFrameRate = (float) c[1];
      app.core.EpgLoader.applyDisplayMode(activity);
      assertEquals(c[0] + " " + c[1], c[2], activity.getWindow().getAttributes().preferredDisplayModeId);
    }
    assertEquals(23.976f, app.core.EpgLoader.normalizeFrameRate(23.98f), 0f);
  }
}
