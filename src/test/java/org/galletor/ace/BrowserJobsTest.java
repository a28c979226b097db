/*
 * Tests the TV main screen's channel browser against a demo playlist: rows, card menus, playback,
 * search, logos, renaming, removal, locks, stream URLs and QR codes. Each test first resets the
 * shared static state and preferences in setUp. It then reaches the main screen through
 * startMainWith, which chooses channels in the grid the app opens. The helpers under it drive the
 * main looper by hand and look up views, rows and menu items. tearDown stops the activity and
 * restores the engine settings that some tests change.
 */
package org.galletor.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;

import app.core.AppState;
import app.core.AppUtils;
import app.core.Channel;
import app.core.ChannelList;

import com.google.android.exoplayer2.Player;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 19-26: the channel browser, playing a channel, search, logos, remove/rename/reset, QR codes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = TestHost.PlayServices.class,
    instrumentedPackages = "com.google.android.gms.common")
public class BrowserJobsTest {
  /**
   * Stored in setUp both as the default playlist and as the only saved playlist entry, so every
   * start loads the same list.
   */
  private static final String DEMO = "https://demo.example/api/playlist/demo.m3u";
  private MainActivity main;
  /**
   * Kept in a field so tearDown can take the activity through pause, stop and destroy; it stays
   * null in tests that never start the screen.
   */
  private org.robolectric.android.controller.ActivityController<MainActivity> controller;

  @Before
  public void setUp() throws Exception {
    TestHost.setUp();
    // A TV has no touch screen: focus moves as with the remote.
    org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
    // These fields are static, so they outlive a test in the same JVM; each one is reset here so
    // no test sees another's playlist, locks, renames or engine status.
    GoogleSignIn.setTestAccount(null);
    AppState.authorized = false;
    AppState.playlist = null;
    AppState.loadPlaylistPending = false;
    AppState.playlistName = "";
    AppState.channelName = "";
    AppState.favoriteKeys = null;
    ChannelList.selected = null;
    ChannelList.channels = null;
    ChannelList.recentChannels = null;
    ChannelList.knownUrls.clear();
    AppState.categoryRenames = new org.json.JSONObject();
    AppState.unlockPassword = "";
    AppState.unlockAttempts = 0;
    AppState.pendingCount = 0;
    AppState.aceStatus = "";
    // commit writes synchronously, so the preferences are in place before startMainWith builds the
    // activity that reads them.
    RuntimeEnvironment.getApplication().getSharedPreferences("org.galletor.ace", 0).edit()
        .putBoolean("first_run", false).putString("pl_default", DEMO)
        .putString("pl_data", "[{\"name\":\"demo\",\"url\":\"" + DEMO + "\"}]").commit();
  }

  @After
  public void tearDown() {
    // Leaving the screen stops its player, retries and watchdog before the next test.
    if (controller != null) controller.pause().stop().destroy();
    AppUtils.stopTicker();
    // lockedTags may be null, so it is only cleared when present; the lock test adds to it.
    if (AppState.lockedTags != null) AppState.lockedTags.clear();
    AppState.engineHost = "127.0.0.1";
    AppState.enginePort = "6878";
    AppState.transcodeAudio = false;
    GoogleSignIn.setTestAccount(null);
  }

  /**
   * The main screen as the app starts it (the silent sign-in finds nobody, the backend check loads
   * the demo playlist), with the named channels chosen in the grid the app opens when none is chosen.
   */
  private void startMainWith(String... names) {
    // setup() runs the activity through create, start and resume, which starts the sign-in and
    // backend checks.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    main = controller.get();
    // Playback and the grid need the playlist loaded, recent channels known and the engine status
    // "ok", so all three are awaited together.
    waitFor(() -> !AppState.loadPlaylistPending && ChannelList.recentChannels != null
        && !ChannelList.recentChannels.isEmpty() && "ok".equals(AppState.aceStatus));
    // The grid was launched by the main screen and not yet run; its intent is taken from the
    // shadow and built here by hand.
    Intent gridIntent = shadowOf(main).getNextStartedActivity();
    GridActivity grid = Robolectric.buildActivity(GridActivity.class, gridIntent).setup().get();
    for (String name : names) {
      // Each name must be the first search result, because the click always picks position 0 of
      // the filtered grid.
      grid.searchQuery = name;
      grid.refreshResults();
      grid.movieGrid.performItemClick(grid.movieGrid.getAdapter().getView(0, null, grid.movieGrid), 0, 0);
    }
    grid.finish();
    // Hands RESULT_CANCELED back to the main screen for the grid intent, as closing the grid does
    // on a device.
    shadowOf(main).receiveResult(gridIntent, Activity.RESULT_CANCELED, null);
    // Waits until the chosen list holds at least one channel per name; for ("Demo News", "Demo
    // Sport") that means size of at least 2.
    waitFor(() -> !AppState.loadPlaylistPending && ChannelList.channels.size() >= names.length);
  }

  private static void idle(long ms) {
    // Moves the main looper's clock forward by ms and runs every task that falls due within it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private static void waitFor(BooleanSupplier done) {
    waitFor(done, 100);
  }

  /** Runs the main looper, step ms on its clock per 50 ms, while background threads work (300 steps). */
  private static void waitFor(BooleanSupplier done, long step) {
    // At most 300 rounds of step ms on the looper and 50 ms of real sleep: with the default step
    // of 100 that is 30 s of looper time in about 15 s of real time, and with a step of 10 only 3
    // s of looper time.
    for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
      idle(step);
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        // An interrupt stops the waiting early; the assertion below still fails if the condition
        // is not met.
        return;
      }
    }
    // On a timeout the message carries the last 3000 characters of the app log, or the whole log
    // when it is shorter.
    assertTrue("timed out" + AppUtils.logBuffer.substring(Math.max(0, AppUtils.logBuffer.length() - 3000)), done.getAsBoolean());
  }

  private static AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** Types into the open dialog's field and presses one of its buttons. */
  private static void answer(String text, int button) {
    AlertDialog d = dialog();
    // A null text presses the button without typing; otherwise the first EditText in the dialog's
    // view tree gets the text.
    if (text != null) ((EditText) find(d.getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
    d.getButton(button).performClick();
    // Gives the click's posted work 100 ms of looper time to run before the caller checks the
    // result.
    idle(100);
  }

  /**
   * Depth-first, pre-order search: the view itself is tested before its children, the first match
   * wins, and null comes back when nothing matches.
   */
  private static View find(View view, java.util.function.Predicate<View> test) {
    if (test.test(view)) return view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), test);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** The card the browser shows for a channel. */
  private ImageCardView card(String title) {
    // String.valueOf turns a card with no title into "null" rather than throwing, so such cards
    // simply do not match.
    return (ImageCardView) find(main.findViewById(R.id.browsingLayout),
        v -> v instanceof ImageCardView && title.equals(String.valueOf(((ImageCardView) v).getTitleText())));
  }

  private static Bitmap image(ImageView view) {
    // Throws ClassCastException if the view's drawable is not a BitmapDrawable.
    return ((BitmapDrawable) view.getDrawable()).getBitmap();
  }

  /** The browser's row titles, each with its items. */
  private String rows() {
    // Builds one entry per row: the header name, followed by the bracketed item names when the row
    // has items, e.g. "News[Demo News] Help".
    List<String> rows = new ArrayList<>();
    ArrayObjectAdapter adapter = (ArrayObjectAdapter) main.mainFragment.getAdapter();
    for (int i = 0; i < adapter.size(); i++) {
      ListRow row = (ListRow) adapter.get(i);
      List<String> items = new ArrayList<>();
      for (Object item : ((ArrayObjectAdapter) row.getAdapter()).unmodifiableList()) {
        // Channels are listed by their name field, which can differ from the title shown on their
        // card; other items use their string form.
        items.add(item instanceof Channel ? ((Channel) item).name : String.valueOf(item));
      }
      rows.add(row.getHeaderItem().getName() + (items.isEmpty() ? "" : items.toString()));
    }
    return String.join(" ", rows);
  }

  /** Opens the browser with a click on the player view, as OK on the remote does. */
  private void showBrowser() {
    main.playerView.performClick();
    waitFor(() -> main.mainFragment.getRowsSupportFragment() != null && main.isBrowsingVisible());
  }

  /** Brings up the browser with the channel at index selected, as scrolling to it does. */
  private Channel select(int index) {
    if (!main.isBrowsingVisible()) showBrowser();
    // The flags passed to scheduleRefresh are used as they stand; the wait below only checks that
    // the selection lands on the channel.
    main.mainFragment.scheduleRefresh(index, true, false);
    // Compared by identity, so the selected item must be the very Channel object in the list and
    // not just one with the same name.
    waitFor(() -> selected() == ChannelList.channels.get(index));
    return ChannelList.channels.get(index);
  }

  private Object selected() {
    // Null when no row is selected, which makes the comparison in select keep waiting.
    return main.mainFragment.getSelectedRowViewHolder() == null ? null
        : main.mainFragment.getSelectedRowViewHolder().getSelectedItem();
  }

  /** Long-presses the selected channel's card and picks an item of the channel menu that opens. */
  private void channelMenu(int id) {
    card(((Channel) selected()).name).performLongClick();
    pickMenu(id);
  }

  private void pickMenu(int id) {
    android.view.MenuItem item = ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
    // Fails the test when the item is hidden, so a picked item is always one a user could see.
    assertTrue(item.isVisible());
    // Calls the screen's handler directly instead of clicking the popup.
    main.onMenuItemClick(item);
    idle(100);
  }

  private static int indexOfName(String name) {
    for (int i = 0; i < ChannelList.channels.size(); i++) {
      // Names are compared exactly and case-sensitively; -1 means the channel is not in the list,
      // which the removal tests wait for.
      if (ChannelList.channels.get(i).name.equals(name)) return i;
    }
    return -1;
  }

  private void prefs(String key, String value) {
    RuntimeEnvironment.getApplication().getSharedPreferences("org.galletor.ace", 0).edit().putString(key, value).commit();
  }

  private String playing() {
    // Throws NullPointerException when the player has no current media item.
    return main.player.getCurrentMediaItem().playbackProperties.uri.toString();
  }

  private static String title(AlertDialog dialog) {
    return String.valueOf(shadowOf(dialog).getTitle());
  }

  private String pref(String key) {
    return main.getSharedPreferences("org.galletor.ace", 0).getString(key, "");
  }

  private static String qrText(ImageView view) throws Exception {
    Bitmap bitmap = image(view);
    // One int per pixel in row-major order with a stride of the bitmap width; an 8 by 8 bitmap
    // fills 64 entries.
    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    // ZXing binarizes the luminance and decodes the QR code; decode throws when no code is found,
    // failing the test.
    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
        new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
  }

  // ---- one test per job ----

  @Test
  public void browserShowsACategoryRowPerChosenChannelAndTheServiceRowsLongPressOpensTheMenus() {
    startMainWith("Demo News", "Demo Sport");
    showBrowser();
    assertEquals("News[Demo News] Sport[Demo Sport] AceStream network[Play Ace Stream ID] Settings[Sign in, Channels, Playlists, EPG, Tweaks] Help Exit",
        rows());
    // The card's long-press menu must offer removal once the channel is selected.
    select(indexOfName("Demo Sport"));
    card("Demo Sport").performLongClick();
    assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.remove_channel).isVisible());
    // Finds the row header by its long-click listener and a TextView reading "News" somewhere
    // inside it.
    View header = find(main.findViewById(R.id.browsingLayout), v -> v.hasOnLongClickListeners()
        && find(v, t -> t instanceof android.widget.TextView && "News".equals(((android.widget.TextView) t).getText().toString())) != null);
    header.performLongClick();
    assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.categoryRename).isVisible());
    // Back goes to the headers first, then closes the browser.
    main.onBackPressed();
    idle(400);
    assertTrue(main.mainFragment.isShowingHeaders() && main.isBrowsingVisible());
    main.onBackPressed();
    idle(400);
    assertFalse(main.isBrowsingVisible());
  }

  @Test
  public void channelCardPlaysTheEngineStreamUntilThePlayerIsReady() {
    startMainWith("Demo News", "Demo Movies");
    showBrowser();
    card("Demo News").performClick();
    // The player's threads load the engine's media in real time: the main looper's clock moves slower here,
    // so that the stall watchdog (job 28) sees the time the loading really takes.
    List<Integer> states = new ArrayList<>(Collections.singletonList(main.player.getPlaybackState()));
    // The state before the listener is recorded first, since the player may already have left it
    // by the time the listener is added.
    main.player.addListener(new Player.EventListener() {
      @Override
      public void onPlaybackStateChanged(int state) {
        states.add(state);
      }
    });
    waitFor(() -> states.contains(Player.STATE_READY), 10);
    // Buffering must appear and come before ready; the list's text is shown if it does not.
    assertTrue(states.toString(), states.indexOf(Player.STATE_BUFFERING) >= 0
        && states.indexOf(Player.STATE_BUFFERING) < states.indexOf(Player.STATE_READY));
    assertFalse(main.isBrowsingVisible());
    assertEquals("http://127.0.0.1:6878/ace/getstream?id=0f1e2d3c4b5a69788796a5b4c3d2e1f00f1e2d3c&.mp4", playing());
    // The settings JSON names the channel that last started playing.
    assertEquals("Demo News", AppState.settingsJson.optString("name"));
  }

  @Test
  public void searchOrbScrollsTheBrowserToTheFirstMatchingChannel() {
    startMainWith("Demo News", "Demo Sport");
    select(0);
    ((View) main.findViewById(R.id.search_orb).getParent()).performClick();
    // Upper-case "SPORT" still has to find "Demo Sport", so the search matches regardless of case.
    answer("SPORT", AlertDialog.BUTTON_POSITIVE);
    waitFor(() -> selected() == ChannelList.channels.get(indexOfName("Demo Sport")));
    // No activity may start: the search stays in the browser instead of opening the grid.
    assertNull(shadowOf(main).getNextStartedActivity());
  }

  @Test
  public void cardsShowTheLogoHostsLogoCachedOnTheDeviceOrAPlaceholder() {
    startMainWith("Demo News", "Demo Sport");
    File cached = new File(main.getCacheDir(), "demo-news.png");
    // The News logo is downloaded into the cache under a name built from the channel name; the
    // test waits until the file exists.
    waitFor(cached::isFile);
    showBrowser();
    // Width 8 is the cached logo; the Sport card has no logo, so it gets a placeholder.
    waitFor(() -> image(card("Demo News").getMainImageView()).getWidth() == 8);
    Bitmap placeholder = image(card("Demo Sport").getMainImageView());
    assertEquals(320, placeholder.getWidth());
    assertEquals(160, placeholder.getHeight());
    // The placeholder is filled with the name's hashCode, with the top byte forced to 0xFF so the
    // colour is opaque.
    assertEquals("Demo Sport".hashCode() | 0xFF000000, placeholder.getPixel(5, 5));
    // A placeholder is never written to the cache.
    assertFalse(new File(main.getCacheDir(), "demo-sport.png").exists());
  }

  @Test
  public void removingAChannelUnchoosesItRebuildsTheRowsAndSaves() {
    startMainWith("Demo News", "Demo Sport");
    // The tag is read before the channel is removed, so it can be checked against the saved
    // favorites afterwards.
    String tag = select(indexOfName("Demo Sport")).favTag;
    // TestHost's count of idle pool threads is taken before the removal and compared after it.
    int pools = TestHost.idlePoolThreads();
    channelMenu(R.id.remove_channel);
    waitFor(() -> indexOfName("Demo Sport") < 0);
    assertTrue(TestHost.idlePoolThreadsBackTo(pools));
    assertFalse(AppState.favoriteKeys.contains(tag));
    assertFalse(main.getSharedPreferences("org.galletor.ace", 0).getStringSet("favorites", null).contains(tag));
    // The Sport row is gone and News is followed directly by the service rows.
    assertTrue(rows().startsWith("News[Demo News] AceStream network"));
  }

  @Test
  public void renamingAChannelKeepsTheNameUnderItsEpgAndResetRestoresNameAndUrl() {
    startMainWith("Demo News", "Demo Sport");
    Channel channel = select(indexOfName("Demo Sport"));
    channelMenu(R.id.channelRename);
    // The dialog title is formatted with the channel's current name.
    assertEquals(main.getString(R.string.dialog_title_rename, "Demo Sport"), shadowOf(dialog()).getTitle().toString());
    answer("Sport One", AlertDialog.BUTTON_POSITIVE);
    assertEquals("Sport One", channel.name);
    // Renames are saved as a JSON map from the original name to the new one.
    assertTrue(pref("channel_rename").contains("\"Demo Sport\":\"Sport One\""));
    // The URL is changed by hand so the reset can be seen restoring originalVideoUrl.
    channel.videoUrl = "http://127.0.0.1:6878/ace/getstream?id=other";
    channelMenu(R.id.reset_channel);
    assertEquals("Demo Sport", channel.name);
    assertEquals(channel.originalVideoUrl, channel.videoUrl);
    // Reset also removes the saved mapping.
    assertFalse(pref("channel_rename").contains("Sport One"));
  }

  @Test
  public void renamingACategoryRetitlesItsRowAndResetBringsTheOriginalBack() throws Exception {
    startMainWith("Demo News", "Demo Sport");
    select(indexOfName("Demo News"));
    // The category menu is opened on the player view with the News row selected, so it acts on
    // that row's category.
    main.showChannelMenu(main.playerView, R.menu.category_menu);
    pickMenu(R.id.categoryRename);
    answer("Headlines", AlertDialog.BUTTON_POSITIVE);
    waitFor(() -> rows().startsWith("Headlines[Demo News]"));
    // Category renames are kept as a JSON map from the original title to the new one.
    assertEquals("{\"News\":\"Headlines\"}", AppState.categoryRenames.toString());
    select(indexOfName("Demo News"));
    main.showChannelMenu(main.playerView, R.menu.category_menu);
    int pools = TestHost.idlePoolThreads();
    pickMenu(R.id.categoryReset);
    waitFor(() -> rows().startsWith("News[Demo News]"));
    assertTrue(TestHost.idlePoolThreadsBackTo(pools));
    assertEquals("{}", AppState.categoryRenames.toString());
    // The thread that hands each rename to the screen ends once it has.
    EditText name = new EditText(main);
    name.setText("Headlines");
    // The listener is called directly with a null dialog; poolsEnd checks the work it starts.
    assertTrue(TestHost.poolsEnd(() -> new app.core.RenameCategoryClickListener(main, name, "News")
        .onClick(null, AlertDialog.BUTTON_POSITIVE)));
  }

  @Test
  public void channelQrCodePointsThePhoneAtTheStreamOnThisDeviceAndBackHidesIt() throws Exception {
    startMainWith("Demo News");
    select(0);
    channelMenu(R.id.show_qrcode);
    ImageView qr = main.findViewById(R.id.qrcodeViewMain);
    assertEquals(View.VISIBLE, main.findViewById(R.id.qrCodeLayout).getVisibility());
    // The phone is given the HLS manifest form of the stream, with the engine address as
    // configured.
    assertEquals("http://127.0.0.1:6878/ace/manifest.m3u8?id=0f1e2d3c4b5a69788796a5b4c3d2e1f00f1e2d3c"
        + "&transcode_audio=0&use_api_events=0&use_stop_notifications=0", qrText(qr));
    // Back on the remote: with the browser gone, the player view, first in the layout, has the focus.
    main.playerView.requestFocus();
    // Both the down and the up events are sent, as a remote sends them.
    main.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
    main.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
    // Back hides the QR layout and the label returns to the channel text.
    assertEquals(View.GONE, main.findViewById(R.id.qrCodeLayout).getVisibility());
    assertEquals(main.getString(R.string.label_channel_qrcode),
        ((android.widget.TextView) main.findViewById(R.id.mainQRCodeLabel)).getText().toString());
  }

  // ---- the rules, branches and error paths these jobs rest on ----

  @Test
  public void withTheLicenceTheBrowserAddsTheSavedSourcesAndTheServiceRows() {
    prefs("ace_links", "[{\"name\":\"Link\",\"url\":\"acestream://aaaa\"}]");
    prefs("web_pages", "[{\"name\":\"Page\",\"url\":\"http://127.0.0.1/p.html\"}]");
    prefs("internet_radios", "[{\"name\":\"Radio\",\"url\":\"http://127.0.0.1/r.mp3\"}]");
    // The licensed state is set before the screen starts; the pending count is set as it stands
    // and not explained here.
    AppState.authorized = true;
    AppState.pendingCount = 30;
    startMainWith("Demo News");
    showBrowser();
    // The saved sources come in the order Ace links, web pages and radio, each as its own row
    // after the chosen channels.
    assertEquals("News[Demo News] Ace links[Link] Web pages[Page] Internet radio[Radio] TV guide AceStream network[Play Ace "
        + "Stream ID, Ace search, Open torrent file] Other sources[Open web video, Internet radio] Settings[Channels, "
        + "Playlists, EPG, Tweaks, Backup] Go mobile Help Exit", rows());
  }

  @Test
  public void aLockedChannelAsksForThePasswordBeforeItPlaysOrOpensItsMenuAndLocksTheSettings() {
    startMainWith("Demo News", "Demo Sport");
    // The stream playing at start, so the test can check that the locked channel never replaced
    // it.
    String before = playing();
    AppState.unlockPassword = "UUDDLR";
    AppState.lockedTags.add(ChannelList.channels.get(indexOfName("Demo Sport")).favTag);
    // Rows are rebuilt after the lock so the card of the locked channel is redrawn.
    main.mainFragment.buildRows();
    select(indexOfName("Demo Sport"));
    // The row list still holds the channel by its name, while its card is titled "..." as looked
    // up below; a Password row appears once a password is set.
    assertEquals("News[Demo News] Sport[Demo Sport] AceStream network[Play Ace Stream ID] Settings[Sign in, Channels, "
        + "Playlists, EPG, Tweaks] Help Password[Change password] Exit", rows());
    main.playChannel(indexOfName("Demo Sport"));
    assertEquals(main.getString(R.string.dialog_title_enter_unlock_password), title(dialog()));
    // The password prompt comes first and the previous stream keeps playing.
    assertEquals(before, playing());
    dialog().dismiss();
    card("...").performLongClick();
    assertEquals(main.getString(R.string.dialog_title_enter_unlock_password), title(dialog()));
    dialog().dismiss();
    // The Channels settings item is clicked through the fragment's listener directly; with a lock
    // it prompts and starts no activity.
    main.mainFragment.new ItemClickedListener().onItemClicked(null, main.getString(R.string.bf_item_channels), null, null);
    assertEquals(main.getString(R.string.dialog_title_enter_unlock_password), title(dialog()));
    assertNull(shadowOf(main).getNextStartedActivity());
  }

  @Test
  public void engineStreamsNeedTheEngineAndNothingOpensWhileTheListLoads() {
    startMainWith("Demo News", "Demo Sport");
    AppState.aceStatus = "failed";
    main.playChannel(indexOfName("Demo News"));
    // With the engine not "ok", playing an engine channel shows the error dialog instead.
    assertEquals("AceStream Engine Error", title(dialog()));
    AppState.aceStatus = "ok";
    AppState.loadPlaylistPending = true;
    try {
      // While the list is loading, playing a channel and opening the browser both do nothing but
      // show the loading toast.
      main.playChannel(indexOfName("Demo Sport"));
      main.playerView.performClick();
      assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_channels_loading)));
      assertFalse(main.isBrowsingVisible());
      assertEquals("Demo News", AppState.settingsJson.optString("name"));
    } finally {
      // Reset even when an assertion fails, so the stopped activity in tearDown does not see a
      // loading list.
      AppState.loadPlaylistPending = false;
    }
  }

  @Test
  public void streamUrlsAreBuiltForTheConfiguredEngineAsHlsOrAsAStream() {
    AppState.engineHost = "10.0.0.5";
    AppState.enginePort = "6900";
    // An acestream id becomes the HLS manifest on the configured engine, with transcode_audio=0
    // while the flag is off.
    assertEquals("http://10.0.0.5:6900/ace/manifest.m3u8?id=ab&transcode_audio=0&use_api_events=0&use_stop_notifications=0",
        AppUtils.toStreamUrl("acestream://ab", true));
    // An infohash link uses the infohash parameter, and the non-HLS form ends in &.mp4.
    assertEquals("http://10.0.0.5:6900/ace/getstream?infohash=cd&.mp4", AppUtils.toStreamUrl("infohash://cd", false));
    // An engine getstream URL on another address is moved to the configured engine and gets no
    // transcode_audio parameter.
    assertEquals("http://10.0.0.5:6900/ace/manifest.m3u8?id=ef&use_api_events=0&use_stop_notifications=0",
        AppUtils.toStreamUrl("http://127.0.0.1:6878/ace/getstream?id=ef", true));
    // A URL that is not an engine stream is returned unchanged.
    assertEquals("http://tv.example/live.m3u8", AppUtils.toStreamUrl("http://tv.example/live.m3u8", true));
    AppState.transcodeAudio = true;
    assertEquals("http://10.0.0.5:6900/ace/manifest.m3u8?id=ab&transcode_audio=1&use_api_events=0&use_stop_notifications=0",
        AppUtils.toStreamUrl("acestream://ab", true));
    // The stream form carries no transcode_audio parameter even with the flag on.
    assertEquals("http://10.0.0.5:6900/ace/getstream?id=ab&.mp4", AppUtils.toStreamUrl("acestream://ab", false));
  }

  @Test
  public void logoNamesAreCleanedAndAPlaylistLogoThatFailsIsFetchedFromTheLogoHost() {
    startMainWith("Demo Sport");
    File cached = new File(main.getCacheDir(), "demo-news.png");
    waitFor(cached::isFile);
    // The cached News logo is deleted so the test can see it fetched again.
    assertTrue(cached.delete());
    ChannelList.knownUrls.clear();
    // The playlist logo URL points at a missing file on the engine host, so the logo must come
    // from somewhere else.
    Channel channel = ChannelList.createChannel(main, "playlist", "News", "News", 99, "Demo News", "Demo News", "t", "",
        "acestream://ab", "acestream://ab", "http://127.0.0.1:6878/logos/missing.png", "", 0, 0);
    waitFor(cached::isFile);
    // The placeholder call then returns the 8-pixel-wide cached logo instead of a 320-wide
    // placeholder.
    assertEquals(8, channel.createPlaceholderBitmap().getWidth());
    channel.name = "Sport & News: HD/2";
    // Traced: lower case, "&" becomes "%26", and spaces, ":" and "/" each become "-", so ": "
    // yields "--".
    assertEquals("sport-%26-news--hd-2.png", channel.logoFileName());
  }

  @Test
  public void removingThePlayingChannelPlaysThePreviousOneAndASavedLinkLeavesItsList() {
    prefs("ace_links", "[{\"name\":\"Link\",\"id\":\"abcd\"}]");
    AppState.authorized = true;
    startMainWith("Demo News", "Demo Sport");
    // Sport is playing when it is removed.
    main.playChannel(indexOfName("Demo Sport"));
    select(indexOfName("Demo Sport"));
    channelMenu(R.id.remove_channel);
    waitFor(() -> indexOfName("Demo Sport") < 0);
    // After the removal the News stream plays, the channel before Sport in the list.
    assertEquals("http://127.0.0.1:6878/ace/getstream?id=0f1e2d3c4b5a69788796a5b4c3d2e1f00f1e2d3c&.mp4", playing());
    select(indexOfName("Link"));
    channelMenu(R.id.remove_channel);
    waitFor(() -> indexOfName("Link") < 0);
    // Removing a saved Ace link also removes it from the saved list, leaving "[]".
    assertEquals("[]", pref("ace_links"));
  }

  @Test
  public void aPlayRequestThatRunsAfterTheListEmptiedDoesNothing() {
    startMainWith("Demo News");
    ChannelList.channels.clear();
    // Passes when the runnable throws nothing for index 0 of an emptied list.
    new app.core.ChannelPlayRunnable(main.mainFragment, 0, true, main, true).run();
  }

  @Test
  public void anEmptyNameBringsTheOriginalBackAndSavedSourceRowsCannotBeRenamed() {
    prefs("ace_links", "[{\"name\":\"Link\",\"url\":\"acestream://aaaa\"}]");
    AppState.authorized = true;
    startMainWith("Demo Sport");
    Channel channel = select(indexOfName("Demo Sport"));
    channelMenu(R.id.channelRename);
    android.widget.AutoCompleteTextView input = (android.widget.AutoCompleteTextView)
        find(dialog().getWindow().getDecorView(), v -> v instanceof android.widget.AutoCompleteTextView);
    // The rename field offers three suggestions.
    assertEquals(3, input.getAdapter().getCount());
    answer("Sport One", AlertDialog.BUTTON_POSITIVE);
    channelMenu(R.id.channelRename);
    // An empty name restores the original and removes the saved mapping, leaving "{}".
    answer("", AlertDialog.BUTTON_POSITIVE);
    assertEquals("Demo Sport", channel.name);
    assertEquals("{}", pref("channel_rename"));
    select(indexOfName("Link"));
    main.showChannelMenu(main.playerView, R.menu.category_menu);
    // The Link row is a saved-source row, so both rename and reset are hidden in its category
    // menu.
    assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.categoryRename).isVisible());
    assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.categoryReset).isVisible());
  }

  @Test
  public void phonePagesOfThisDeviceAreOfferedAsQrCodesAfterTheTokenIsRefreshed() throws Exception {
    AppState.authorized = true;
    startMainWith("Demo News");
    // A signed-in test account is set after start, so the phone pages are built with its token.
    GoogleSignIn.setTestAccount(GoogleSignInAccount.zab("1234", "id-token-1", "user@mail.example", "User Name",
        "User", "Name", null, Long.MAX_VALUE / 1000, "obf", Collections.emptySet()));
    ImageView qr = main.findViewById(R.id.qrcodeViewMain);
    // Each pair is a menu and its "from phone" item; pages holds the page each item must encode,
    // index for index.
    int[][] menus = {{R.menu.acelink_menu, R.id.acelinkFromPhone}, {R.menu.webvideo_menu, R.id.webvideoFromPhone},
        {R.menu.add_tv_playlist_menu, R.id.tvAddPhone}, {R.menu.add_radio_playlist_menu, R.id.radioAddPhone}};
    String[] pages = {"acelink", "webvideo", "add_tv_playlist", "add_radio_playlist"};
    for (int i = 0; i < menus.length; i++) {
      main.showChannelMenu(main.playerView, menus[i][0]);
      pickMenu(menus[i][1]);
      idle(400);
      // Every phone page is served on port 8000 of this device.
      assertEquals("http://127.0.0.1:8000/" + pages[i], qrText(qr));
    }
    // The transport item is clicked through the fragment's listener directly.
    main.mainFragment.new ItemClickedListener().onItemClicked(null, main.getString(R.string.bf_item_open_transport), null, null);
    idle(400);
    assertEquals("http://127.0.0.1:8000/transport", qrText(qr));
    // The Go mobile header: the phone's channel list page.
    ArrayObjectAdapter rows = (ArrayObjectAdapter) main.mainFragment.getAdapter();
    for (int i = 0; i < rows.size(); i++) {
      // Finds the Go mobile row by header name and sends its click straight to the header
      // listener.
      if (((ListRow) rows.get(i)).getHeaderItem().getName().equals(main.getString(R.string.bf_header_go_mobile))) {
        new app.core.HeaderActionListener(main.mainFragment).onHeaderClicked(null, (ListRow) rows.get(i));
      }
    }
    idle(400);
    // The Go mobile header points the phone at the getbrowser page.
    assertEquals("http://127.0.0.1:8000/getbrowser", qrText(qr));
  }
}
