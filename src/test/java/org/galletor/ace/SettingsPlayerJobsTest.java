/*
 * Robolectric tests drive the app's screens on a simulated landscape TV: the Tweaks screen, the
 * .torrent player and its controls, onboarding, help, and a check that every activity inflates.
 * Each test resets the shared static AppState in setUp, since those statics outlive a single test
 * in the same JVM. Player tests write a hand-built bencoded .torrent where the app looks for an
 * upload, start PlayerActivity, then poll the main looper and real time until ExoPlayer's
 * background threads report a state. QR codes are checked by decoding the drawn bitmap with ZXing,
 * which needs the class's native graphics mode so the pixels are real.
 */
package org.galletor.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Row;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import app.core.AppState;
import app.core.AppUtils;
import app.core.HeaderActionListener;

/** Issue 17: Tweaks (49), the .torrent player (50) and its controls (51), onboarding (52), help (53); every screen starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsPlayerJobsTest {
  /**
   * Base stream URL every media item is built on; tests compare whole URIs against it with the
   * query the player appends.
   */
  private static final String ENGINE = "http://127.0.0.1:6878/ace/getstream";
  private Application app;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    TestHost.setUp();
    // A TV has no touch screen (the QR codes need real drawing, whose windows start in touch mode).
    ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
    app = RuntimeEnvironment.getApplication();
    // The preference file named after the package; tests seed it before a screen loads and read it
    // after the app saves.
    prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    // Static state carries over from the previous test, so every field the tests depend on is put
    // back to a known value here.
    AppState.firstRun = true;
    AppState.transportMode = "infohash";
    AppState.trackSelector = null;
    AppState.startWindow = -1;
    AppState.startPosition = C.TIME_UNSET;
    AppState.engineHost = "127.0.0.1";
    AppState.tunnelSupported = false;
    AppState.streamMode = "tunnel";
    HelpActivity.qrContent = "";
  }

  @After
  public void tearDown() {
    // A stopped screen arms the two-minute exit timer; a resumed screen disarms it the same way.
    AppUtils.stopTicker();
  }

  // 49. Settings ("Tweaks")

  @Test
  public void tweaksLoadFromAndApplyToThePreferences() {
    // commit rather than apply, so the values are on disk before MainActivity reads them in setup;
    // first_run false keeps onboarding from being launched.
    prefs.edit().putBoolean("first_run", false).putInt("min_buffer", 28000).putString("transport_mode", "infohash")
        .commit();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Choosing the Tweaks menu item must start SettingsActivity for a result, which is then built
    // from that same intent.
    MainFragment.handleMenuItem(fragment(main), main.getString(R.string.bf_item_tweaks), main);
    ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(10004, started.requestCode);
    SettingsActivity tweaks = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
    // 28000 ms in the preferences is shown in whole seconds.
    assertEquals("28", tweaks.minBufferValue.getText().toString());
    tweaks.maxBufferSeek.setProgress(10);
    tweaks.aceHostText.setText("192.168.1.20");
    tweaks.uploadRadio.setChecked(true);
    tweaks.useHlsBox.setChecked(true);
    // OK only sets RESULT_OK and finishes; the preferences change once MainActivity gets the
    // result.
    button(tweaks, R.string.btn_ok).performClick();
    assertEquals(Activity.RESULT_OK, shadowOf(tweaks).getResultCode());
    assertTrue(tweaks.isFinishing());
    // Hands the result back to MainActivity, which writes AppState to the preferences; max buffer
    // progress 10 ends up as 60000 ms.
    shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
    assertEquals(28000, prefs.getInt("min_buffer", 0));
    assertEquals(60000, prefs.getInt("max_buffer", 0));
    assertEquals("192.168.1.20", prefs.getString("acestream_host", ""));
    assertEquals("upload", prefs.getString("transport_mode", ""));
    assertTrue(prefs.getBoolean("use_hls", false));
  }

  @Test
  public void tweaksBarsShowSecondsKeepMinAtMostMaxAndTurnTheCacheOff() {
    // The minimum (60000) starts above the maximum (40000), and a zero cache size means the cache
    // is off.
    AppState.bufferSizeMax = 40000;
    AppState.bufferSize = 60000;
    AppState.startDelayMs = 5000;
    AppState.bufferKb = 0;
    SettingsActivity tweaks = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    // The minimum bar starts at progress 5 even though both stored values are larger.
    assertEquals(5, tweaks.minBufferSeek.getProgress());
    assertEquals("5", tweaks.readTimeoutValue.getText().toString());
    assertEquals(app.getString(R.string.settings_cache_off), tweaks.transportCacheValue.getText().toString());
    assertFalse(tweaks.findViewById(R.id.transportCacheParam).isEnabled());
    // Lowering the maximum to progress 2 (28000 ms) pulls the shown minimum down to 28 seconds.
    tweaks.maxBufferSeek.setProgress(2);
    assertEquals("28", tweaks.minBufferValue.getText().toString());
    // The minimum cannot pass the maximum: asking for 4 leaves the bar at 2.
    tweaks.minBufferSeek.setProgress(4);
    assertEquals(2, tweaks.minBufferSeek.getProgress());
    tweaks.startTimeoutSeek.setProgress(15);
    // Any non-zero cache step enables the cache row again; progress 3 shows 192 and is stored as
    // 192 KB.
    tweaks.transportCacheSeek.setProgress(3);
    assertEquals("192", tweaks.transportCacheValue.getText().toString());
    assertTrue(tweaks.findViewById(R.id.transportCacheParam).isEnabled());
    // Only applySettings copies the bars into AppState: progress 2 gives 28000 for both buffers,
    // timeout progress 15 gives 20000 ms, and startDelayMs keeps 5000.
    tweaks.applySettings(null);
    assertEquals(28000, AppState.bufferSizeMax);
    assertEquals(28000, AppState.bufferSize);
    assertEquals(20000, AppState.readTimeoutMs);
    assertEquals(5000, AppState.startDelayMs);
    assertEquals(192, AppState.bufferKb);
  }

  @Test
  public void tweaksOptionsFollowTheirConditionsAndBackOrCancelKeepTheOldValues() {
    AppState.aceClientSearch = true;
    AppState.useHls = false;
    AppState.streamMode = "refresh";
    AppState.fixedFrameRate = 0f;
    AppState.menuEnabledDefault = false;
    SettingsActivity tweaks = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    assertTrue(tweaks.searchClientBox.isEnabled() && tweaks.searchClientBox.isChecked());
    // The mistake: a LAN host with the search through the local engine.
    tweaks.aceHostText.requestFocus();
    tweaks.aceHostText.setText("10.0.0.7");
    tweaks.acePortText.requestFocus();
    assertFalse(tweaks.searchClientBox.isEnabled() || tweaks.searchClientBox.isChecked());
    assertFalse(tweaks.transcodeHlsAudioBox.isEnabled());
    // HLS enables its audio option and disables the tunnel mode and the ffmpeg option.
    tweaks.useHlsBox.setChecked(true);
    assertTrue(tweaks.transcodeHlsAudioBox.isEnabled());
    assertFalse(tweaks.tunnelRadio.isEnabled());
    assertFalse(tweaks.useFfmpegBox.isEnabled());
    // In refresh mode with no fixed rate the spinner offers "Auto"; checking "none" disables it.
    assertEquals("Auto", tweaks.frameRateSpinner.getSelectedItem());
    assertTrue(tweaks.frameRateSpinner.isEnabled());
    tweaks.noneRadio.setChecked(true);
    assertFalse(tweaks.frameRateSpinner.isEnabled());
    // Checking this box pops a warning dialog at once.
    tweaks.mustRebornBox.setChecked(true);
    assertEquals(app.getString(R.string.dialog_message_must_reborn),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // Back cancels: none of the changes made above reach AppState.
    tweaks.onBackPressed();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(tweaks).getResultCode());
    assertTrue(tweaks.isFinishing());
    assertEquals("127.0.0.1", AppState.engineHost);
    assertTrue(AppState.aceClientSearch);
    assertFalse(AppState.useHls || AppState.menuEnabledDefault);
    assertEquals("refresh", AppState.streamMode);
    SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    again.useHlsBox.setChecked(true);
    // Cancel behaves like back and drops the HLS change.
    button(again, R.string.btn_cancel).performClick();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    assertFalse(AppState.useHls);
  }

  @Test
  public void tweaksFrameRateStaysOnAfterAPauseAndARateNoLongerOfferedShowsAuto() {
    AppState.streamMode = "refresh";
    // 47.5 is not among the offered rates, so the spinner falls back to "Auto".
    AppState.fixedFrameRate = 47.5f;
    ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
    SettingsActivity tweaks = controller.get();
    // The spinner must still be enabled after a pause and resume, not only on first start.
    controller.pause().resume();
    assertTrue(tweaks.frameRateSpinner.isEnabled());
    assertEquals("Auto", tweaks.frameRateSpinner.getSelectedItem());
    // Applying with "Auto" stores 0, replacing the stale 47.5.
    tweaks.applySettings(null);
    assertEquals(0f, AppState.fixedFrameRate, 0);
  }

  // 50. Play an uploaded .torrent through the engine

  @Test
  public void torrentPlaysItsFilesThroughTheEngine() throws Exception {
    // The torrent lists ep2 before ep1; the player sorts the names, but each item keeps its index
    // in the torrent, so ep1 gets _idx=1.
    PlayerActivity player = player(torrent("Show/ep2.ts", "Show/ep1.ts")).get();
    assertEquals(Arrays.asList("Show/ep1.ts", "Show/ep2.ts"), player.fileNames);
    // Infohash mode computes the 40-character hex hash of the info dictionary and puts it in every
    // item URI.
    assertEquals(40, player.infoHash.length());
    assertEquals(ENGINE + "?infohash=" + player.infoHash + "&_idx=1", uri(player, 0));
    assertEquals(ENGINE + "?infohash=" + player.infoHash + "&_idx=0", uri(player, 1));
    waitReady(player);
    assertTrue(player.isPrepared);
    assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_reading_transport_stream)));
    assertTrue(ShadowToast.showedToast("Show/ep1.ts"));
  }

  @Test
  public void uploadModePostsTheTorrentAndPauseKeepsTheResumePoint() throws Exception {
    AppState.transportMode = "upload";
    ActivityController<PlayerActivity> controller = player(torrent("clip.ts"));
    PlayerActivity player = controller.get();
    // Upload mode drops the infohash from the URI.
    assertEquals(ENGINE + "?_idx=0", uri(player, 0));
    // The engine plays a bare ?_idx=0 only from the .torrent the request carries.
    waitReady(player);
    // Pausing saves the resume point (stream URL, window, position) and the chosen tracks to
    // last.tracks.
    controller.pause();
    assertEquals(ENGINE, prefs.getString("last_video_url", ""));
    assertEquals(0, prefs.getInt("start_window", -1));
    assertTrue(prefs.getLong("start_position", -1) >= 0);
    assertTrue(new File(app.getFilesDir(), "last.tracks").length() > 0);
    controller.stop().destroy();
  }

  @Test
  public void aTorrentWithoutFilesStartsItsOneItemAndItsDeadStreamIsNotLoadedAgain() throws Exception {
    AppState.transportMode = "upload";
    // Cleared so the loop below only sees errors logged by this test.
    AppUtils.logBuffer = "";
    // An empty file list still yields one item, _idx=0.
    PlayerActivity player = player(torrent()).get();
    assertEquals(ENGINE + "?_idx=0", uri(player, 0));
    // The engine has no file 0 (404): once the player's own retries give up, the error stays.
    for (int i = 0; i < 600 && !AppUtils.logBuffer.contains("Transport playback error"); i++) {
      idle(50);
      Thread.sleep(50);
    }
    idle(100);
    assertEquals(Player.STATE_IDLE, player.player.getPlaybackState());
  }

  @Test
  public void unreadableTorrentOrAviFileShowsItsDialogAndCloses() throws Exception {
    // Bytes that are not bencode fail to parse and give the transport error dialog; its button
    // closes the player.
    PlayerActivity broken = player("<html>".getBytes(StandardCharsets.UTF_8)).get();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.dialog_message_transport_error), shadowOf(dialog).getMessage().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(100);
    assertTrue(broken.isFinishing());

    // A saved resume point is set here to show that the unsupported-file path clears it.
    AppState.lastVideoUrl = ENGINE;
    AppState.startWindow = 0;
    PlayerActivity avi = player(torrent("Film.avi")).get();
    dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The message carries the file name and its extension in upper case: "Film.avi" becomes
    // "FILM.AVI" and ".AVI".
    assertEquals(app.getString(R.string.dialog_message_unsupported_media, "FILM.AVI", ".AVI"),
        shadowOf(dialog).getMessage().toString());
    assertEquals("", AppState.lastVideoUrl);
    assertEquals(-1, AppState.startWindow);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(100);
    assertTrue(avi.isFinishing());
  }

  // 51. Transport player controls

  @Test
  public void playerControlsPickTracksAndFilesShowTheQrCodeAndAskBeforeClosing() throws Exception {
    // Sorted, a.ts is shown first, but b.ts keeps torrent index 0.
    PlayerActivity player = player(torrent("b.ts", "a.ts")).get();
    waitReady(player);
    player.audioButton.performClick();
    Dialog audio = ShadowDialog.getLatestDialog();
    // The track label comes from the stream the engine returned.
    assertTrue(texts(audio.getWindow().getDecorView()).contains("Mono, MP4A-LATM"));
    audio.dismiss();
    player.subtitleButton.performClick();
    Dialog subtitles = ShadowDialog.getLatestDialog();
    assertTrue(texts(subtitles.getWindow().getDecorView()).contains(app.getString(R.string.dialog_title_select_subtitles)));
    subtitles.dismiss();
    player.trackListButton.performClick();
    ListView files = ShadowAlertDialog.getLatestAlertDialog().getListView();
    assertEquals(Arrays.asList("a.ts", "b.ts"), texts(files));
    // Position 1 in the sorted list is b.ts, so the player moves to window 1.
    files.performItemClick(null, 1, 1);
    idle(100);
    assertEquals(1, player.player.getCurrentWindowIndex());
    player.qrCodeButton.performClick();
    assertTrue(player.findViewById(R.id.qrCodeLayout).isShown());
    // The QR code holds the current item's URI, URL-encoded into a callback; window 1 is b.ts,
    // whose URI ends in _idx=0.
    assertEquals("vlc-x-callback://x-callback-url/stream?url="
            + URLEncoder.encode(ENGINE + "?infohash=" + player.infoHash + "&_idx=0", "UTF-8"),
        qrText(player.findViewById(R.id.qrcodeViewMain)));
    // DPAD center is consumed and hides the QR overlay.
    assertTrue(player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
    assertFalse(player.findViewById(R.id.qrCodeLayout).isShown());
    // Back asks first: the negative button keeps the player open, the positive one finishes it.
    player.onBackPressed();
    AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
    close.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle(100);
    assertFalse(player.isFinishing());
    player.onBackPressed();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(100);
    assertTrue(player.isFinishing());
  }

  @Test
  public void fileListShowsForSeveralFilesAndAPickWhileStoppedStartsAnewAtThatFile() throws Exception {
    PlayerActivity single = player(torrent("one.ts")).get();
    // The file list button is hidden when the torrent has one file.
    assertEquals(View.GONE, single.trackListButton.getVisibility());
    PlayerActivity player = player(torrent("x.ts", "y.ts", "z.ts")).get();
    assertEquals(View.VISIBLE, player.trackListButton.getVisibility());
    waitReady(player);
    // Paused, so the pick below goes through the stopped path.
    player.player.pause();
    Player before = player.player;
    player.trackListButton.performClick();
    ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
    // A pick while stopped builds a new player instance that starts at the chosen file.
    assertNotEquals(before, player.player);
    assertEquals(2, player.player.getCurrentWindowIndex());
  }

  // 52. Onboarding

  @Test
  public void firstRunShowsOnboardingUntilStartIsPressed() throws Exception {
    // With the prefs empty and firstRun true, MainActivity starts onboarding.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());
    OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, next).setup().get();
    idle(1000);
    // Five right presses move from the first page to the last, where the start button appears; the
    // idles let each page animation finish.
    for (int page = 1; page < 6; page++) {
      onboarding.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
      onboarding.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
      idle(500);
    }
    TextView start = onboarding.findViewById(androidx.leanback.R.id.button_start);
    assertTrue(start.isShown());
    assertEquals(app.getString(R.string.btn_start_using_app), start.getText().toString());
    // Start clears AppState.firstRun and finishes onboarding, but the pref is only written when
    // MainActivity saves.
    start.performClick();
    idle(400);
    assertFalse(AppState.firstRun);
    assertTrue(onboarding.isFinishing());
    main.saveSettings();
    assertFalse(prefs.getBoolean("first_run", true));
  }

  @Test
  public void onboardingStaysAwayOnceTheFirstRunPrefIsOff() {
    prefs.edit().putBoolean("first_run", false).commit();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Intent next = shadowOf(main).getNextStartedActivity();
    // With first_run false no onboarding is started; the first started activity may also be null.
    assertTrue(next == null || !next.getComponent().getClassName().equals(OnboardingActivity.class.getName()));
    // Turning the pref back on and reloading must not bring onboarding back.
    prefs.edit().putBoolean("first_run", true).commit();
    main.loadPreferences();
    assertFalse(AppState.firstRun);
  }

  // 53. Help screen

  @Test
  public void helpHeaderOpensHelpWithTheAboutPageQrCode() throws Exception {
    prefs.edit().putBoolean("first_run", false).commit();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // A click on the Help header starts HelpActivity and sets the QR content to the about page for
    // the default locale.
    new HeaderActionListener(fragment(main)).onHeaderClicked(null,
        new Row(new HeaderItem(main.getString(R.string.bf_header_help))));
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(HelpActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("https://backend.example/api/about/" + Locale.getDefault(), HelpActivity.qrContent);
    HelpActivity help = Robolectric.buildActivity(HelpActivity.class, next).setup().get();
    idle(100);
    assertEquals(HelpActivity.qrContent, qrText(help.qrCodeView));
    // The toast tells the user that back leaves the help screen.
    assertEquals(app.getString(R.string.toast_help_press_back), ShadowToast.getTextOfLatestToast());
    HelpActivity.qrContent = "";
    // With empty content no QR bitmap is drawn.
    assertNull(Robolectric.buildActivity(HelpActivity.class).setup().get().qrCodeView.getDrawable());
  }

  // Issue 9: every screen inflates.

  @Test
  public void everyScreenStarts() {
    // Each activity is built with no extras, as if opened cold.
    for (Class<? extends Activity> screen : Arrays.asList(MainActivity.class, PlayerActivity.class, GridActivity.class,
        AceSearchActivity.class, LogoSearchActivity.class, SettingsActivity.class, HelpActivity.class,
        SubscriptionActivity.class, OnboardingActivity.class)) {
      Activity activity = Robolectric.buildActivity(screen).setup().get();
      // The class name is the failure message, so a failing screen is named.
      assertTrue(screen.getSimpleName(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0);
    }
  }

  private static MainFragment fragment(MainActivity main) {
    // Looks up the browse fragment by its container id in MainActivity's layout.
    return (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.browsingFragment);
  }

  /** A multi-file .torrent whose files have the given paths ("dir/name"). */
  private static byte[] torrent(String... paths) {
    // Bencode, one dictionary per file: "Show/ep2.ts" becomes
    // d6:lengthi1000e4:pathl4:Show6:ep2.tsee, every file 1000 bytes long.
    StringBuilder files = new StringBuilder();
    for (String path : paths) {
      files.append("d6:lengthi1000e4:pathl");
      for (String segment : path.split("/")) files.append(segment.length()).append(':').append(segment);
      files.append("ee");
    }
    // Wraps the file list in an info dictionary with a 16384-byte piece length and a single
    // 20-byte piece hash; calling with no paths gives an empty files list.
    return ("d8:announce9:udp://x:14:infod5:filesl" + files + "e4:name4:show12:piece lengthi16384e6:pieces20:"
        + "01234567890123456789ee").getBytes(StandardCharsets.UTF_8);
  }

  /** Puts the upload where POST /play does and starts the player as it does. */
  private ActivityController<PlayerActivity> player(byte[] trf) throws Exception {
    // The file name is taken from AppState.channelName, so the player finds this upload.
    try (OutputStream out = app.openFileOutput(AppState.channelName + ".trf", Context.MODE_PRIVATE)) {
      out.write(trf);
    }
    Intent intent = new Intent(app, PlayerActivity.class).putExtra("video_url", ENGINE);
    ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
    // Lets the main looper run the work posted during create.
    idle(100);
    return controller;
  }

  private static String uri(PlayerActivity player, int item) {
    // The URI the player will request for that item, with the query it appended.
    return player.mediaItems.get(item).playbackProperties.uri.toString();
  }

  /** Waits (at most 30 s) for the player's own threads and the engine to reach the ready state. */
  private static void waitReady(PlayerActivity player) throws InterruptedException {
    // ExoPlayer runs on its own threads in real time while Robolectric's main looper only moves
    // when told to, so each round advances both; player may still be null early on.
    for (int i = 0; i < 600 && (player.player == null || player.player.getPlaybackState() != Player.STATE_READY); i++) {
      idle(50);
      Thread.sleep(50);
    }
    // Fails here, naming the last state, if 30 s were not enough.
    assertEquals(Player.STATE_READY, player.player.getPlaybackState());
  }

  private static void idle(long ms) {
    // Runs the main looper's tasks due within this much simulated time; no real time passes.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private static View button(Activity activity, int text) {
    ArrayList<View> found = new ArrayList<>();
    // Finds views by their visible text; the assert makes the match exactly one so the right
    // button is clicked.
    activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
    assertEquals(1, found.size());
    return found.get(0);
  }

  private static List<String> texts(View view) {
    List<String> texts = new ArrayList<>();
    // Collects the text of every TextView in the tree, depth-first.
    if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
    if (view instanceof ListView) {
      ListView list = (ListView) view;
      for (int i = 0; i < list.getCount(); i++) {
        // List rows come from the adapter so rows not yet laid out still count; the else keeps a
        // ListView's children from being counted twice.
        texts.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
      }
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
    }
    return texts;
  }

  private static String qrText(ImageView view) throws Exception {
    // Reads the drawn pixels, which are real only under native graphics mode.
    Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    // ZXing throws if no QR code is found, so an unreadable image fails the test instead of
    // returning text.
    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
        new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
  }
}
