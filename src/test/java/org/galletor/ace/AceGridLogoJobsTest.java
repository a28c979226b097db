/*
 * Robolectric tests that drive the TV main screen, the channel grid, the Ace search screen and the
 * logo search against the demo playlist. They check channel lists, the URIs being played, dialogs
 * and saved preferences. setUp resets the static AppState and ChannelList fields and seeds
 * preferences, then startMain or startMainWith brings up the screen. Helpers click items, answer
 * dialogs and run the main looper while background threads finish. tearDown finishes the activity
 * and stops the ticker, so no work carries over into the next test.
 */
package org.galletor.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import app.core.AppState;
import app.core.ChannelList;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 37-42: Ace links, web-page video, Ace search, the channel grid and logo search. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class AceGridLogoJobsTest {
  /**
   * Stored in setUp as both the default playlist and the only saved one, so the app loads it when
   * it starts.
   */
  private static final String DEMO = "https://demo.example/api/playlist/demo.m3u";
  /**
   * Set only by startMain; JUnit makes a new instance for each test, so tests that never start the
   * screen leave the controller null, and tearDown checks for that.
   */
  private MainActivity main;
  private org.robolectric.android.controller.ActivityController<MainActivity> mainController;

  @Before
  public void setUp() throws Exception {
    TestHost.setUp();
    // These fields are static and outlive a single test, so each is reset here; otherwise a
    // licence flag, playlist or selection left by an earlier test would change what the screen
    // loads.
    AppState.authorized = false;
    AppState.playlist = null;
    AppState.loadPlaylistPending = false;
    AppState.favoriteKeys = null;
    AppState.aceResults = null;
    ChannelList.selected = null;
    ChannelList.channels = null;
    ChannelList.recentChannels = null;
    // first_run false marks the app as already launched, and pl_default and pl_data make the demo
    // list the default and only playlist; commit() writes at once, so the activity sees the values
    // when it is created.
    RuntimeEnvironment.getApplication().getSharedPreferences("org.galletor.ace", 0).edit()
        .putBoolean("first_run", false).putString("pl_default", DEMO)
        .putString("pl_data", "[{\"name\":\"demo\",\"url\":\"" + DEMO + "\"}]").commit();
  }

  @After
  public void tearDown() {
    // Leaving the screen stops its player, retries and watchdog before the next test.
    if (mainController != null) mainController.pause().stop().destroy();
    // The ticker is static, so it is stopped even when no screen was started.
    app.core.AppUtils.stopTicker();
  }

  /**
   * The main screen with the demo playlist loaded. Play services are not on the host, so the
   * silent sign-in's failure path is taken by hand: the backend check, which (no token) loads the list.
   */
  private void startMain() {
    // setup() runs create, start, resume and visible, so the activity is live before the backend
    // check is started by hand.
    mainController = Robolectric.buildActivity(MainActivity.class).setup();
    main = mainController.get();
    main.requestBackendAuth();
    // All three conditions are set by background work, so waitFor keeps running the looper until
    // the list is loaded, the recent channels are filled and the engine status reads ok.
    waitFor(() -> !AppState.loadPlaylistPending && ChannelList.recentChannels != null
        && !ChannelList.recentChannels.isEmpty() && "ok".equals(AppState.aceStatus));
  }

  /** Selects the channels through the grid the app opens when none is selected (job 41). */
  private void startMainWith(String... names) {
    startMain();
    // With no channel selected the app starts the grid itself; that intent is taken from the
    // shadow and used to build the grid activity.
    Intent gridIntent = shadowOf(main).getNextStartedActivity();
    GridActivity grid = Robolectric.buildActivity(GridActivity.class, gridIntent).setup().get();
    for (String name : names) {
      // Each name is searched and the first result clicked, which toggles its favourite mark, so a
      // name listed twice would end up unselected.
      grid.searchQuery = name;
      grid.refreshResults();
      clickItem(grid.movieGrid, 0);
    }
    grid.finish();
    // Robolectric does not pass one activity's result to another, so a cancelled result is
    // delivered by hand; the main screen then rebuilds its channels from the favourites.
    shadowOf(main).receiveResult(gridIntent, Activity.RESULT_CANCELED, null);
    // The check is >= rather than == because saved Ace links are listed as well, as in the editing
    // test, which seeds two.
    waitFor(() -> !AppState.loadPlaylistPending && ChannelList.channels.size() >= names.length);
  }

  private static void clickItem(AdapterView<?> list, int position) {
    // performItemClick needs a row view, so the adapter builds a fresh one; the id comes from the
    // list, so the listener gets the same arguments a real tap would give it.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    idle(100);
  }

  private static void idle(long ms) {
    // idleFor moves the paused main looper's clock forward and runs everything due in that time,
    // which is how delayed posts such as the grid preview timer fire.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Runs the main looper while background threads work, up to 60 s. */
  private static void waitFor(BooleanSupplier done) {
    // The awaited work runs on real background threads, so the loop alternates running the looper
    // with short sleeps for up to 60000 ms.
    long end = System.currentTimeMillis() + 60000;
    while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
      idle(100);
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        // An interrupt ends the wait early, and the final assertion then reports whether the
        // condition holds.
        return;
      }
    }
    // On timeout the message includes at most the last 3000 characters of the app's log buffer;
    // Math.max keeps the start index at 0 when the log is shorter.
    assertTrue("timed out" + app.core.AppUtils.logBuffer.substring(Math.max(0, app.core.AppUtils.logBuffer.length() - 3000)), done.getAsBoolean());
  }

  private static AlertDialog dialog() {
    // Returns the dialog shown most recently; the cast assumes the app built it as an AlertDialog.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static String favTag(String name) {
    // Searches recentChannels by exact name, which also holds channels missing from the browser's
    // list, as the grid test needs for Demo Sport; an unknown name gives null.
    for (app.core.Channel c : ChannelList.recentChannels) {
      if (c.name.equals(name)) return c.favTag;
    }
    return null;
  }

  /** Clicks a browser button (a string card) as its row's click listener does. */
  private void clickButton(int textRes) {
    showBrowser();
    // The listener is called directly with the button's text as the item; the view holder wraps
    // playerView only to supply a view, and both row arguments are null.
    main.mainFragment.new ItemClickedListener().onItemClicked(
        new androidx.leanback.widget.Presenter.ViewHolder(main.playerView), main.getString(textRes), null, null);
    idle(100);
  }

  /** Picks an item of the popup menu the app opened last; it must be visible. */
  private void pickMenu(int id) {
    // findItem returns null for an id that is not in the menu, and the next line then throws; the
    // visibility check makes a hidden item fail the test instead of being clicked.
    android.view.MenuItem item = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
    assertTrue(item.isVisible());
    main.onMenuItemClick(item);
    idle(100);
  }

  /** Types into the open dialog's field and presses one of its buttons. */
  private static void answer(String text, int button) {
    AlertDialog d = dialog();
    // Passing null text leaves the field as it is, for dialogs that have no field or already hold
    // the wanted text.
    if (text != null) ((EditText) firstOf(d.getWindow().getDecorView(), EditText.class)).setText(text);
    d.getButton(button).performClick();
    idle(100);
  }

  /**
   * Depth-first search in child order, starting with the root view itself; it returns the first
   * match, or null if there is none.
   */
  private static View firstOf(View view, Class<?> type) {
    if (type.isInstance(view)) return view;
    if (view instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
        View found = firstOf(((android.view.ViewGroup) view).getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  private String playing() {
    // Throws NullPointerException while the player has no current media item.
    return main.player.getCurrentMediaItem().playbackProperties.uri.toString();
  }

  /** Opens the channel browser, as the OK key on the player does. */
  private void showBrowser() {
    main.showBrowsingLayout(true, null);
    // Waiting for both the rows fragment and visibility lets later selection calls find the rows.
    waitFor(() -> main.mainFragment.getRowsSupportFragment() != null && main.isBrowsingVisible());
  }

  /** Brings up the browser with the channel at index selected, as scrolling to it does. */
  private app.core.Channel select(int index) {
    showBrowser();
    // The wait ends only when the selected row's item is the very Channel object at that index,
    // compared by identity.
    main.mainFragment.scheduleRefresh(index, true, false);
    waitFor(() -> main.mainFragment.getSelectedRowViewHolder() != null
        && main.mainFragment.getSelectedRowViewHolder().getSelectedItem() == ChannelList.channels.get(index));
    return ChannelList.channels.get(index);
  }

  /**
   * Index in the browser's list by exact name, or -1 when absent; the waits use this to notice a
   * channel appearing.
   */
  private static int indexOfName(String name) {
    for (int i = 0; i < ChannelList.channels.size(); i++) {
      if (ChannelList.channels.get(i).name.equals(name)) return i;
    }
    return -1;
  }

  // ---- job 37: Ace links ----

  @Test
  public void aceLinkOpensByIdPlaysThroughTheEngineAndIsSavedToAceLinks() throws Exception {
    startMainWith("Demo Movies");
    // The offer to save after playback needs the licence flag; the prefixes test shows that
    // without it no dialog appears.
    AppState.authorized = true;
    clickButton(R.string.bf_item_play_acestream_id);
    pickMenu(R.id.acelinkIdInfohash);
    answer("0123456789abcdef0123456789abcdef01234567", AlertDialog.BUTTON_POSITIVE);
    app.core.Channel link = ChannelList.channels.get(ChannelList.findAceLinkIndex());
    assertEquals("acestream://0123456789abcdef0123456789abcdef01234567", link.videoUrl);
    assertEquals("http://127.0.0.1:6878/ace/getstream?id=0123456789abcdef0123456789abcdef01234567&.mp4", playing());
    // The player reports playing: the link is not saved yet, so the app offers to save it.
    main.playbackListener.onIsPlayingChanged(true);
    assertEquals(main.getString(R.string.dialog_title_add_to_found_in_ace), shadowOf(dialog()).getTitle().toString());
    // The first answer accepts the offer to save, and the second types the link's name into the
    // dialog that follows.
    answer(null, AlertDialog.BUTTON_POSITIVE);
    answer("My link", AlertDialog.BUTTON_POSITIVE);
    waitFor(() -> indexOfName("My link") >= 0);
    assertEquals("acelink", ChannelList.channels.get(indexOfName("My link")).type);
    // The app stores slashes escaped as \/ in this JSON, so the expected string is written in that
    // form.
    assertEquals("[{\"name\":\"My link\",\"url\":\"acestream:\\/\\/0123456789abcdef0123456789abcdef01234567\"}]",
        main.getSharedPreferences("org.galletor.ace", 0).getString("ace_links", ""));
    // The thread that hands each save's refresh to the screen ends once it has.
    EditText name = new EditText(main);
    name.setText("Again");
    // A second save with its own name field runs inside poolsEnd, so the test can check that the
    // thread it starts ends.
    assertTrue(TestHost.poolsEnd(() -> new app.core.SaveExtChannelListener(main, name, AppState.favorites)
        .onClick(null, AlertDialog.BUTTON_POSITIVE)));
  }

  @Test
  public void aceLinkPrefixesAreNormalisedOneEntryIsKeptAndAnEmptyFieldOpensNothing() {
    startMainWith("Demo Movies");
    // Baseline count: the empty field must add nothing, and the two opens below together add only
    // one entry.
    int before = ChannelList.channels.size();
    main.showOpenLinkDialog("");
    // An empty field with the infohash button opens nothing, so the count stays the same.
    answer("", AlertDialog.BUTTON_NEGATIVE);
    assertEquals(before, ChannelList.channels.size());
    // "Open by infohash" on an id link, then "Open by ID" on an infohash link: one entry, replaced.
    main.showOpenLinkDialog("");
    answer("acestream://ABCDEF", AlertDialog.BUTTON_NEGATIVE);
    assertEquals("infohash://abcdef", ChannelList.channels.get(ChannelList.findAceLinkIndex()).videoUrl);
    assertEquals("http://127.0.0.1:6878/ace/getstream?infohash=abcdef&.mp4", playing());
    main.showOpenLinkDialog("");
    answer("INFOHASH://123456", AlertDialog.BUTTON_POSITIVE);
    assertEquals(before + 1, ChannelList.channels.size());
    assertEquals("acestream://123456", ChannelList.channels.get(ChannelList.findAceLinkIndex()).videoUrl);
    // Without the licence, playing offers no save.
    int dialogs = ShadowDialog.getShownDialogs().size();
    main.playbackListener.onIsPlayingChanged(true);
    // Comparing counts of shown dialogs, rather than looking at the latest one, proves that no new
    // dialog appeared.
    assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
  }

  @Test
  public void editingASavedAceLinkUpdatesItsUrlAndReplaysIt() {
    RuntimeEnvironment.getApplication().getSharedPreferences("org.galletor.ace", 0).edit()
        .putString("ace_links", "[{\"name\":\"Saved\",\"url\":\"acestream://aaaa\"},"
            + "{\"name\":\"Stream\",\"url\":\"http://127.0.0.1:6878/ace/getstream?id=cccc\"}]").commit();
    AppState.authorized = true;
    startMainWith("Demo Movies");
    // An id at the end of the link's URL is offered alone.
    select(indexOfName("Stream"));
    main.showChannelMenu(main.playerView, R.menu.channel_menu);
    pickMenu(R.id.channelEdit);
    assertEquals("cccc", ((EditText) firstOf(dialog().getWindow().getDecorView(), EditText.class)).getText().toString());
    answer(null, AlertDialog.BUTTON_NEUTRAL);
    select(indexOfName("Saved"));
    main.showChannelMenu(main.playerView, R.menu.channel_menu);
    pickMenu(R.id.channelEdit);
    assertEquals("acestream://aaaa", ((EditText) firstOf(dialog().getWindow().getDecorView(), EditText.class)).getText().toString());
    // Idle pool threads before the edit, compared at the end to show the background toast left no
    // thread behind.
    int pools = TestHost.idlePoolThreads();
    answer("bbbb", AlertDialog.BUTTON_POSITIVE);
    // The edit replays the link; the playing report is what lets this flow save the change.
    main.playbackListener.onIsPlayingChanged(true);
    idle(100);
    assertEquals("acestream://bbbb", ChannelList.channels.get(indexOfName("Saved")).videoUrl);
    // The player's own start report may save first; the toast may come later than the save.
    waitFor(() -> ShadowToast.showedToast(main.getString(R.string.toast_saved_changes))
        && main.getSharedPreferences("org.galletor.ace", 0).getString("ace_links", "").contains("bbbb"));
    // The toast from the background leaves no pool thread behind.
    assertTrue(TestHost.idlePoolThreadsBackTo(pools));
  }

  // ---- job 38: web-page video ----

  /** A request the page makes, as the WebView hands it to its client. */
  private static android.webkit.WebResourceRequest request(String url) {
    // Only the URL varies; the request is always a sub-frame GET with no gesture, no redirect and
    // no headers.
    return new android.webkit.WebResourceRequest() {
      public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
      public boolean isForMainFrame() { return false; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
    };
  }

  @Test
  public void webVideoIsSniffedFromThePagePlayedAndSavedToWebPages() throws Exception {
    startMainWith("Demo Movies");
    AppState.authorized = true;
    clickButton(R.string.bf_item_open_webstream);
    pickMenu(R.id.webvideoUrl);
    answer("http://127.0.0.1/page.html", AlertDialog.BUTTON_POSITIVE);
    android.webkit.WebView web = main.findViewById(R.id.webView);
    // The page goes to the WebView rather than to the player, as the WebView's last loaded URL
    // shows.
    assertEquals("http://127.0.0.1/page.html", shadowOf(web).getLastLoadedUrl());
    // The page's player asks for its manifest through a tracker URL: the stream is cut out of it.
    shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request("http://127.0.0.1/t.gif?u=http://127.0.0.1:6878/ace/manifest.m3u8?id=c0ffee"));
    // startsWith allows for text after the manifest address; the exact stream is checked in
    // rootJson next.
    waitFor(() -> main.player != null && playing().startsWith("http://127.0.0.1:6878/ace/manifest.m3u8?id=c0ffee"));
    // rootJson maps the page URL to the stream found on it, which lets a later open of the same
    // page skip the search, as the next test shows.
    assertEquals("http://127.0.0.1:6878/ace/manifest.m3u8?id=c0ffee", AppState.rootJson.optString("http://127.0.0.1/page.html"));
    main.playbackListener.onIsPlayingChanged(true);
    answer(null, AlertDialog.BUTTON_POSITIVE);
    answer("My page", AlertDialog.BUTTON_POSITIVE);
    waitFor(() -> indexOfName("My page") >= 0);
    assertEquals("webpage", ChannelList.channels.get(indexOfName("My page")).type);
    // A substring check is used because the stored JSON escapes the slashes in the URL.
    assertTrue(main.getSharedPreferences("org.galletor.ace", 0).getString("web_pages", "").contains("page.html"));
    // After the start the hidden page is reset, by a thread that ends once it has handed the reset over.
    waitFor(() -> "about:blank".equals(shadowOf(web).getLastLoadedUrl()));
    assertTrue(TestHost.poolsEnd(main.webpageLoader::scheduleDelayedCheck));
  }

  @Test
  public void webVideoManifestLinksAndKnownPagesPlayWithoutSniffingAndBackClosesTheShownPage() throws Exception {
    startMainWith("Demo Movies");
    android.webkit.WebView web = main.findViewById(R.id.webView);
    // A manifest address is played at once, and the WebView never loads anything, so its last URL
    // stays null.
    main.addWebpageLink("", "http://127.0.0.1:6878/ace/manifest.m3u8?id=direct");
    assertEquals("http://127.0.0.1:6878/ace/manifest.m3u8?id=direct", playing());
    assertNull(shadowOf(web).getLastLoadedUrl());
    AppState.rootJson.remove("http://127.0.0.1/known.html");
    // Seeding the shared static rootJson with this page makes the app treat it as already searched
    // and play the stored manifest.
    AppState.rootJson.putOpt("http://127.0.0.1/known.html", "http://127.0.0.1:6878/ace/manifest.m3u8?id=known");
    main.addWebpageLink("", "http://127.0.0.1/known.html");
    assertEquals("http://127.0.0.1:6878/ace/manifest.m3u8?id=known", playing());
    // show_webview: the page is shown while it is searched; Back hides it and goes back to the channel.
    AppState.showWebview = true;
    main.addWebpageLink("", "http://127.0.0.1/other.html");
    assertEquals(View.VISIBLE, web.getVisibility());
    main.onBackPressed();
    assertEquals(View.GONE, web.getVisibility());
    // Reset by hand because AppState is static and setUp does not clear this flag.
    AppState.showWebview = false;
  }

  // ---- job 39: Ace search ----

  private AceSearchActivity openSearch(Intent intent, String query) {
    AceSearchActivity search = Robolectric.buildActivity(AceSearchActivity.class, intent).setup().get();
    // setQuery with submit true starts the search; the wait needs a non-empty result list, so a
    // search that finds nothing would time out.
    if (query != null) search.searchView.setQuery(query, true);
    waitFor(() -> search.findViewById(R.id.searchPB).getVisibility() == View.GONE && search.searchAdapter.getCount() > 0);
    return search;
  }

  private static String names(org.json.JSONArray items) {
    StringBuilder out = new StringBuilder();
    // Joins the name fields with commas, a missing name giving empty text; the sport search, for
    // example, gives Demo Sport,Demo Sport HD.
    for (int i = 0; i < items.length(); i++) out.append(i > 0 ? "," : "").append(items.optJSONObject(i).optString("name"));
    return out.toString();
  }

  @Test
  public void aceSearchKeepsTheChosenResultsAsFoundChannelsInTheirRow() {
    startMainWith("Demo Movies");
    AppState.authorized = true;
    clickButton(R.string.bf_item_acesearch);
    // The button opens the search screen with this intent, which is kept so the result can be fed
    // back with it.
    Intent intent = shadowOf(main).getNextStartedActivity();
    AceSearchActivity search = openSearch(intent, "sport");
    assertEquals("Demo Sport,Demo Sport HD", names(search.searchResults));
    // Clicking index 1 moves Demo Sport HD into the selection, leaving the other result behind.
    clickItem(search.channelList, 1);
    assertEquals("Demo Sport HD", names(search.selectedResults));
    search.applyResults(null);
    // applyResults sets the activity result, which is then handed to the main screen by hand with
    // the same intent.
    shadowOf(main).receiveResult(intent, shadowOf(search).getResultCode(), null);
    waitFor(() -> indexOfName("Demo Sport HD") >= 0);
    app.core.Channel found = ChannelList.channels.get(indexOfName("Demo Sport HD"));
    assertEquals("found", found.type);
    assertEquals(main.getString(R.string.bf_header_ace_results), found.category);
    // The result's infohash becomes a manifest URL on the local engine with transcode_audio=0
    // added.
    assertEquals("http://127.0.0.1:6878/ace/manifest.m3u8?infohash=b2c3d4e5f60718293a4b5c6d7e8f901234567891&transcode_audio=0", found.videoUrl);
    // The fav tag is the name with spaces turned into underscores: Demo Sport HD gives
    // Demo_Sport_HD.
    assertTrue(main.getSharedPreferences("org.galletor.ace", 0).getString("found_channels", "").contains("\"fav_tag\":\"Demo_Sport_HD\""));
  }

  @Test
  public void aceSearchThroughTheEngineSortsLiveFirstAndPreviewsTheSelectedRow() {
    startMain();
    // Switches to the engine's client search; the finally block puts the static flag back for
    // later tests.
    AppState.aceClientSearch = true;
    try {
      AceSearchActivity search = openSearch(new Intent(main, AceSearchActivity.class).putExtra("search_query", "demo"), null);
      // Live (status 2) first, then by name, then by availability: the second Demo News is not live.
      assertEquals("Demo Movies,Demo News,Demo Sport,Demo Sport HD,Demo News", names(search.searchResults));
      // Index 3 is Demo Sport HD in the sorted list, and selecting it starts the preview checked
      // below.
      search.setLoading(search.searchResults, true, 3);
      waitFor(() -> search.player != null);
      // The status line is built from the result's name, category, infohash, availability and
      // status fields.
      assertEquals("Name: Demo Sport HD, Category: SPORT\nInfohash: b2c3d4e5f60718293a4b5c6d7e8f901234567891\nAvailability: 0.7, Status: 2",
          ((android.widget.TextView) search.findViewById(R.id.urlStatus)).getText().toString());
      assertEquals("http://127.0.0.1:6878/ace/getstream?infohash=b2c3d4e5f60718293a4b5c6d7e8f901234567891&.mp4",
          search.player.getCurrentMediaItem().playbackProperties.uri.toString());
      // No engine: no preview, a message instead.
      AppState.aceStatus = "failed";
      search.setLoading(search.searchResults, true, 0);
      waitFor(() -> search.player == null && search.getString(R.string.alert_ace_engine_not_reachable, "127.0.0.1:6878")
          .equals(ShadowToast.getTextOfLatestToast()));
    } finally {
      AppState.aceClientSearch = false;
    }
  }

  @Test
  public void aResultWithoutAStatusSortsAfterALiveOneInEitherOrder() throws Exception {
    org.json.JSONObject live = new org.json.JSONObject("{\"name\":\"b\",\"status\":2}");
    org.json.JSONObject bare = new org.json.JSONObject("{\"name\":\"a\"}");
    // Both starting orders must sort the same way: b with status 2 comes before a even though a
    // comes first by name, so a missing status ranks after a live one.
    java.util.List<org.json.JSONObject> one = new java.util.ArrayList<>(java.util.Arrays.asList(live, bare));
    java.util.List<org.json.JSONObject> other = new java.util.ArrayList<>(java.util.Arrays.asList(bare, live));
    one.sort(new app.core.ServerEntryComparator());
    other.sort(new app.core.ServerEntryComparator());
    assertEquals(java.util.Arrays.asList(live, bare), one);
    assertEquals(one, other);
  }

  @Test
  public void aceSearchSelectionMovesBackClearsCancelsAndASavedOneIsShownAgain() throws Exception {
    // A selection saved under ace_result becomes the screen's starting selection.
    RuntimeEnvironment.getApplication().getSharedPreferences("org.galletor.ace", 0).edit()
        .putString("ace_result", "[{\"name\":\"Kids Land [HD]\",\"infohash\":\"d4e5\",\"availability\":0.6,\"status\":2}]").commit();
    startMain();
    AceSearchActivity search = openSearch(new Intent(main, AceSearchActivity.class), "news");
    assertEquals("Kids Land [HD]", names(search.selectedResults));
    clickItem(search.channelList, 0);
    // Clicking the first news result adds it after the saved entry.
    assertEquals("Kids Land [HD],Demo News", names(search.selectedResults));
    clickItem(search.selectedList, 1);
    // Clicking a selected row moves it back into the results, where the other Demo News already
    // is, so the name appears twice.
    assertEquals("Demo News,Demo News", names(search.searchResults));
    search.applyResults(null);
    assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
    // Kids Land [HD] is stored as Kids Land without the bracketed part, its fav tag Kids_Land
    // replaces the space, and availability and status are not kept.
    assertEquals("[{\"name\":\"Kids Land\",\"fav_tag\":\"Kids_Land\",\"tvg_id\":\"\",\"url\":\"http:\\/\\/127.0.0.1:6878\\/ace\\/manifest.m3u8?infohash=d4e5&transcode_audio=0\",\"badge\":\"\"}]",
        AppState.foundChannels.toString());
    // An empty query searches nothing; a move back, Clear and Cancel leave the saved selection as it was.
    AceSearchActivity again = Robolectric.buildActivity(AceSearchActivity.class, new Intent(main, AceSearchActivity.class)).setup().get();
    again.searchView.setQuery("", true);
    assertEquals(View.GONE, again.findViewById(R.id.searchPB).getVisibility());
    clickItem(again.selectedList, 0);
    again.clearList(null);
    assertEquals(0, again.selectedAdapter.getCount());
    again.cancelResults(null);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    assertEquals(1, AppState.foundChannels.length());
    // aceResults still holds the raw name with [HD], while foundChannels holds the cleaned copy
    // from the earlier apply.
    assertEquals("Kids Land [HD]", names(AppState.aceResults));
  }

  @Test
  public void aceSearchRowWithoutStatusShowsItsOwnNameInARecycledView() throws Exception {
    // Set before the activity is built, without startMain, so these two rows are the starting
    // selection.
    AppState.aceResults = new org.json.JSONArray("[{\"name\":\"Demo News\",\"status\":2},{\"name\":\"Kids Land\"}]");
    AceSearchActivity search = Robolectric.buildActivity(AceSearchActivity.class).setup().get();
    View row = search.selectedAdapter.getView(0, null, search.selectedList);
    // Row 0's view is passed back in for row 1, which has no status, so the check shows a reused
    // view gets the new row's name.
    search.selectedAdapter.getView(1, row, search.selectedList);
    assertEquals("Kids Land", ((android.widget.TextView) row.findViewById(R.id.channelName)).getText().toString());
  }

  @Test
  public void searchOrbOpensAceSearchOnlyWhenNoChannelMatches() {
    startMainWith("Demo Movies");
    // The search orb's listener is called directly, and the query is typed into the dialog it
    // opens.
    new app.core.SearchClickListener(main.mainFragment).onClick(null);
    answer("sport", AlertDialog.BUTTON_POSITIVE);
    Intent grid = shadowOf(main).getNextStartedActivity();
    assertEquals(GridActivity.class.getName(), grid.getComponent().getClassName());
    // sport matches channels in the playlist, so the grid opens with the query.
    assertEquals("sport", grid.getStringExtra("search_query"));
    new app.core.SearchClickListener(main.mainFragment).onClick(null);
    answer("kids", AlertDialog.BUTTON_POSITIVE);
    Intent search = shadowOf(main).getNextStartedActivity();
    assertEquals(AceSearchActivity.class.getName(), search.getComponent().getClassName());
    // kids matches no channel, so the query goes to Ace search instead.
    assertEquals("kids", search.getStringExtra("search_query"));
    // Without the engine the search ends there, and the menu flag is back as the dialog closes.
    AppState.aceStatus = "failed";
    // With the default set to true, menuEnabled reading true afterwards shows it was put back to
    // the default; finally restores the static default.
    AppState.menuEnabledDefault = true;
    try {
      new app.core.SearchClickListener(main.mainFragment).onClick(null);
      answer("kids", AlertDialog.BUTTON_POSITIVE);
      assertTrue(AppState.menuEnabled);
    } finally {
      AppState.menuEnabledDefault = false;
    }
  }

  // ---- job 40: a new stream for one channel ----

  @Test
  public void channelMenuAceSearchPicksANewStreamForTheChannel() {
    AppState.authorized = true;
    startMainWith("Demo Sport");
    app.core.Channel channel = select(indexOfName("Demo Sport"));
    main.showChannelMenu(main.playerView, R.menu.channel_menu);
    pickMenu(R.id.ace_search);
    // Choosing the item keeps the channel in ChannelList.selected while the search screen finds a
    // new stream for it.
    assertEquals(channel, ChannelList.selected);
    AceSearchActivity search = openSearch(shadowOf(main).getNextStartedActivity(), null);
    assertEquals(View.GONE, search.findViewById(R.id.selectedLayout).getVisibility());
    clickItem(search.channelList, 1);
    // In this mode one click on a result is enough and the screen finishes at once.
    assertTrue(search.isFinishing());
    // No activity result is delivered here; the main screen picks up the new stream when it
    // resumes.
    mainController.pause().resume();
    String url = "http://127.0.0.1:6878/ace/manifest.m3u8?infohash=b2c3d4e5f60718293a4b5c6d7e8f901234567891&transcode_audio=0";
    assertEquals(url, ChannelList.channels.get(indexOfName("Demo Sport")).videoUrl);
    assertNull(ChannelList.selected);
    // ChannelList.selected is cleared afterwards, and url_override now holds an entry with the
    // channel's fav tag.
    assertTrue(main.getSharedPreferences("org.galletor.ace", 0).getString("url_override", "").contains(channel.favTag));
  }

  @Test
  public void channelMenuAceSearchNeedsTheLicenceAndTheEngine() {
    startMainWith("Demo Sport");
    select(0);
    main.showChannelMenu(main.playerView, R.menu.channel_menu);
    // Without the licence the item is hidden, which is why pickMenu is not used here.
    assertFalse(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.ace_search).isVisible());
    AppState.authorized = true;
    AppState.aceStatus = "failed";
    main.showChannelMenu(main.playerView, R.menu.channel_menu);
    pickMenu(R.id.ace_search);
    // Every started activity is drained, and none of them may be the search screen.
    for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) { // a reload may open the grid
      assertNotEquals(AceSearchActivity.class.getName(), next.getComponent().getClassName());
    }
    assertTrue(ShadowToast.showedToast(main.getString(R.string.toast_ace_engine_failed)));
  }

  // ---- job 42: logo search and upload ----

  @Test
  public void logoFoundOnThePageIsCachedUploadedAndServedForTheChannel() throws Exception {
    startMainWith("Demo Movies");
    AppState.playlistName = "token-42"; // signed in: the ID token sign-in gives
    try {
      app.core.Channel channel = select(indexOfName("Demo Movies"));
      main.showChannelMenu(main.playerView, R.menu.channel_menu);
      pickMenu(R.id.logo_search);
      Intent intent = shadowOf(main).getNextStartedActivity();
      // The query is the channel name in lower case: Demo Movies gives demo movies.
      assertEquals("demo movies", intent.getStringExtra("search_query"));
      LogoSearchActivity logos = Robolectric.buildActivity(LogoSearchActivity.class, intent).setup().get();
      String page = "https://www.google.com/search?as_st=y&q=demo%20movies+logo&newwindow=0&hl=en-ru&tbm=isch&tbs=iar:w";
      assertEquals(page, shadowOf(logos.webView).getLastLoadedUrl());
      // The page is loaded: the client asks it for its images, the WebView answers with their sources;
      // the thread that downloads a remote one ends with its download.
      shadowOf(logos.webView).getWebViewClient().onPageFinished(logos.webView, page);
      // The list also holds two remote URLs, but only one image reaches the grid: this 4x2 PNG, as
      // its size label shows.
      android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(4, 2, android.graphics.Bitmap.Config.ARGB_8888);
      java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
      image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
      assertTrue(TestHost.poolsEnd(() -> shadowOf(logos.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(
          "[\"data:image/png;base64," + android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.NO_WRAP)
          + "\",\"https://api.example/logo/missing.png\",\"https://api.example/logo/icon.svg\"]")));
      waitFor(() -> logos.imageAdapter.getCount() == 1);
      android.widget.GridView grid = logos.findViewById(R.id.gridView);
      // Each image is labelled width x height, so this one reads 4x2.
      assertEquals("4x2", ((android.widget.TextView) grid.getAdapter().getView(0, null, grid)
          .findViewById(R.id.textview_channel_name)).getText().toString());
      clickItem(grid, 0);
      assertTrue(logos.isFinishing());
      // The result carries the channel's index in ChannelList, looked up from its id.
      assertEquals(ChannelList.indexOfId(channel.id), shadowOf(logos).getResultIntent().getIntExtra("index", -1));
      java.io.File cached = new java.io.File(main.getCacheDir(), channel.logoFileName());
      // The chosen image is written to the cache directory under the channel's logo file name.
      assertTrue(cached.isFile());
      // The upload reached the logo host, which serves it from now on.
      java.net.URL served = new java.net.URL("https://api.example/logo/" + channel.logoFileName());
      // Polls the logo host until it answers 200 for this file; an IOException counts as not yet.
      waitFor(() -> {
        try {
          return ((java.net.HttpURLConnection) served.openConnection()).getResponseCode() == 200;
        } catch (java.io.IOException e) {
          return false;
        }
      });
      shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(logos).getResultIntent());
      cached.delete();
      // With the cached file and known URLs cleared, fetchLogo must download the logo again from
      // the host, which recreates the file.
      ChannelList.knownUrls.clear();
      channel.fetchLogo(main);
      waitFor(cached::isFile);
    } finally {
      // Reset in finally because AppState is static.
      AppState.playlistName = "";
    }
  }

  @Test
  public void logoSearchWithoutSignInKeepsTheLogoOnTheDeviceOnly() {
    startMainWith("Demo News");
    // Only Demo News is selected, so it sits at index 0.
    app.core.Channel channel = ChannelList.channels.get(0);
    LogoSearchActivity logos = Robolectric.buildActivity(LogoSearchActivity.class,
        new Intent(main, LogoSearchActivity.class).putExtra("search_query", "demo news").putExtra("movie_id", channel.id)).setup().get();
    // An empty query loads nothing new.
    logos.searchView.setQuery("", true);
    assertEquals("https://www.google.com/search?as_st=y&q=demo%20news+logo&newwindow=0&hl=en-ru&tbm=isch&tbs=iar:w",
        shadowOf(logos.webView).getLastLoadedUrl());
    // A bitmap is added straight to the list and the adapter notified, which skips the page's
    // image scan.
    logos.imageBitmaps.add(android.graphics.Bitmap.createBitmap(3, 3, android.graphics.Bitmap.Config.ARGB_8888));
    logos.imageAdapter.notifyDataSetChanged();
    clickItem(logos.findViewById(R.id.gridView), 0);
    assertTrue(new java.io.File(main.getCacheDir(), channel.logoFileName()).isFile());
    // Passes if no upload was logged at all, or if no log line names this channel's logo file
    // followed by "): ".
    assertTrue(app.core.AppUtils.logBuffer.lastIndexOf("Logo upload") < 0 || !app.core.AppUtils.logBuffer.contains(channel.logoFileName() + "): "));
  }

  // ---- job 41: the channel grid ----

  @Test
  public void gridStarChoosesTheChannelsTheBrowserShows() {
    startMain();
    // With nothing selected, the app shows this toast and opens the grid.
    assertEquals(main.getString(R.string.toast_no_channels_selected), ShadowToast.getTextOfLatestToast());
    Intent gridIntent = shadowOf(main).getNextStartedActivity();
    assertEquals(GridActivity.class.getName(), gridIntent.getComponent().getClassName());
    GridActivity grid = Robolectric.buildActivity(GridActivity.class, gridIntent).setup().get();
    // The grid opens on the Movies category.
    assertEquals("Movies", ((android.widget.TextView) grid.findViewById(R.id.catLabel)).getText().toString());
    // Clicking Demo Movies, the first channel in Movies, adds its fav tag to the favourites.
    clickItem(grid.movieGrid, 0);
    assertTrue(AppState.favoriteKeys.contains(favTag("Demo Movies")));
    grid.finish();
    shadowOf(main).receiveResult(gridIntent, Activity.RESULT_CANCELED, null);
    waitFor(() -> !AppState.loadPlaylistPending && ChannelList.channels.size() == 1);
    assertEquals("Demo Movies", ChannelList.channels.get(0).name);
    // The favourites are also saved in preferences as a string set of fav tags.
    assertTrue(main.getSharedPreferences("org.galletor.ace", 0).getStringSet("favorites", null)
        .contains(favTag("Demo Movies")));
  }

  @Test
  public void gridButtonsSelectAndClearTabOrAllAndResetToTheBrowsersChannels() {
    startMainWith("Demo Movies");
    // The Channels item of the browser opens the grid through the static menu handler.
    MainFragment.handleMenuItem(main.mainFragment, main.getString(R.string.bf_item_channels), main);
    GridActivity grid = Robolectric.buildActivity(GridActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    // Category index 2 holds Demo Sport, as the favourite checks below show.
    clickItem(grid.categoryList, 2);
    grid.selectTab(null);
    assertTrue(AppState.favoriteKeys.contains(favTag("Demo Sport")));
    grid.clearTab(null);
    assertFalse(AppState.favoriteKeys.contains(favTag("Demo Sport")));
    grid.selectAll(null);
    // Select all marks every channel, three in the demo playlist.
    assertEquals(3, AppState.favoriteKeys.size());
    grid.clearAll(null);
    assertTrue(AppState.favoriteKeys.isEmpty());
    grid.resetFavorites(null);
    // Reset goes back to the channels the browser shows, which here is just Demo Movies.
    assertEquals(java.util.Collections.singleton(favTag("Demo Movies")), AppState.favoriteKeys);
    clickItem(grid.categoryList, 0);
    clickItem(grid.movieGrid, 0);
    // Demo Movies was marked again by the reset, so clicking it removes it and the set is empty.
    assertTrue(AppState.favoriteKeys.isEmpty());
  }

  @Test
  public void gridSearchKeepsMatchingCategoriesAndTheClearButtonShowsAllAgain() {
    startMain();
    GridActivity grid = Robolectric.buildActivity(GridActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    grid.searchView.setQuery("sport", true);
    // Only the Sport category matches sport, and it becomes the selected one.
    assertEquals(1, grid.categoryList.getAdapter().getCount());
    assertEquals("Sport", grid.getSelectedCategory());
    assertEquals("Demo Sport", grid.displayedMovies.get(0).name);
    // A query that matches nothing: no category, an empty grid and no buttons.
    grid.searchView.setQuery("nothing", true);
    assertEquals(0, grid.categoryList.getAdapter().getCount());
    assertEquals(0, grid.movieGrid.getAdapter().getCount());
    assertEquals(View.GONE, grid.findViewById(R.id.buttonLayout).getVisibility());
    // The SearchView's close button is found by its framework id and clicked, which clears the
    // query.
    grid.searchView.findViewById(grid.getResources().getIdentifier("android:id/search_close_btn", null, null)).performClick();
    assertEquals(3, grid.categoryList.getAdapter().getCount());
  }

  @Test
  public void gridPreviewPlaysAfterTheDelayAndBackClosesItFirst() {
    startMain();
    GridActivity grid = Robolectric.buildActivity(GridActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    clickItem(grid.categoryList, 2);
    // A long press opens the preview at once, but the player is only made after a delay, so it is
    // still null here.
    grid.movieGrid.getOnItemLongClickListener().onItemLongClick(grid.movieGrid, null, 0, 0);
    assertTrue(grid.isPreviewShown());
    assertNull(grid.player);
    waitFor(() -> grid.player != null);
    assertEquals("http://127.0.0.1:6878/ace/getstream?infohash=a1b2c3d4e5f60718293a4b5c6d7e8f9012345679"
        + "&use_api_events=0&use_stop_notifications=0&.mp4", grid.player.getCurrentMediaItem().playbackProperties.uri.toString());
    grid.onBackPressed();
    assertFalse(grid.isPreviewShown());
    assertNull(grid.player);
    // Back closes only the preview and releases its player, and the grid stays open.
    assertFalse(grid.isFinishing());
    // An engine URL while the engine is not found: no player, the preview closes with a message.
    grid.movieGrid.getOnItemLongClickListener().onItemLongClick(grid.movieGrid, null, 0, 0);
    waitFor(() -> {
      // The status is set inside the check, so it is set again on every poll even if the app
      // changes it; the wait ends when the preview closes.
      AppState.aceStatus = "failed";
      return !grid.isPreviewShown();
    });
    idle(100);
    assertNull(grid.player);
    assertEquals(grid.getString(R.string.alert_ace_engine_not_reachable, "127.0.0.1:6878"), ShadowToast.getTextOfLatestToast());
    grid.onBackPressed();
    // With no preview shown, Back finishes the grid.
    assertTrue(grid.isFinishing());
  }
}
