/*
 * Runs the playlist side of the app under Robolectric. It covers loading a playlist's channels
 * into the browser, the M3U and radio parsers, the per-playlist channel cache, the playlist
 * selector and its popup menus, and adding playlists by URL, file or phone. It also covers
 * opening, editing, deleting and sharing playlists, importing favourites, and a playlist's EPG
 * source. Each test writes pl_data and pl_default through playlists(), often with a temp file from
 * file(), and start() builds MainActivity and waits until its load ends. Dialogs are driven
 * through the latest dialog, its buttons and its first EditText; the selector is driven through
 * its ListView and the latest popup menu.
 */
package org.galletor.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.core.AppState;
import app.core.AppUtils;
import app.core.ChannelList;
import app.core.EpgLoader;
import app.core.PlaylistFileListener;
import app.core.PlaylistParser;
import app.server.WebServer;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11-18: the channel list, the playlist selector, adding, opening, managing and sharing playlists. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class PlaylistJobsTest {
  /**
   * The demo playlist URL; its list yields the categories News, Sport and Movies, with one Demo
   * channel each.
   */
  private static final String DEMO = "https://demo.example/api/playlist/demo.m3u";
  /**
   * The stream URL of Demo Sport, used as the saved last channel's url.
   */
  private static final String SPORT = "http://127.0.0.1:6878/ace/manifest.m3u8?infohash=a1b2c3d4e5f60718293a4b5c6d7e8f9012345679";
  /**
   * Three entries: First "One" in group "Films, drama", with a comma inside the quotes and an
   * acestream link; then #EXTGRP sets Kids for Demo Sport and for Plain, which has no tvg-id and
   * an #EXTVLCOPT line before its URL.
   */
  private static final String M3U = "#EXTM3U x-tvg-url=\"http://epg.it999.ru/epg2.xml.gz\"\n"
      + "#EXTINF:-1 tvg-id=\"first-id\" tvg-logo=\"https://api.example/logo/first.png\" group-title=\"Films, drama\",First \"One\"\n"
      + "acestream://1111111111111111111111111111111111111111\n"
      + "#EXTGRP:Kids\n"
      + "#EXTINF:-1 tvg-id=\"cartoon\",Demo Sport\n"
      + "http://127.0.0.1:6878/ace/getstream?id=2222222222222222222222222222222222222222\n"
      + "#EXTINF:0,Plain\n"
      + "#EXTVLCOPT:network-caching=1000\n"
      + "http://127.0.0.1:6878/ace/manifest.m3u8?infohash=3333333333333333333333333333333333333333\n";

  /**
   * controller is set by start() so that tearDown can take the activity down to destroy.
   */
  private Application app;
  private ActivityController<MainActivity> controller;

  @Before
  public void setUp() throws Exception {
    TestHost.setUp();
    // A TV has no touch screen, so lists keep their D-pad selection.
    InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    app = RuntimeEnvironment.getApplication();
    // No Google account is signed in unless a test sets one.
    GoogleSignIn.setTestAccount(null);
    AppState.firstRun = false;
    AppState.authorized = false;
    AppState.playlist = null;
    AppState.playlistName = "";
    AppState.channelName = "";
    AppState.currentEpgUrl = "";
    AppState.loadPlaylistPending = false;
    AppState.channelsLoaded = false;
    ChannelList.channels = null;
    ChannelList.recentChannels = null;
    prefs().edit().putBoolean("first_run", false).commit();
  }

  @After
  public void tearDown() {
    // Nothing may end the test JVM later, nor keep loading for the next test.
    AppUtils.stopTicker();
    if (controller != null) {
      controller.pause().stop().destroy();
    }
    // Stops the app's web server, which the add-from-phone test posts to, so the next test starts
    // without it.
    WebServer.stopServer();
    GoogleSignIn.setTestAccount(null);
  }

  private SharedPreferences prefs() {
    // The preference file named by the package, in mode 0, as the app reads it.
    return app.getSharedPreferences(app.getPackageName(), 0);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static void waitFor(BooleanSupplier done) throws InterruptedException {
    // A 20 s wall-clock limit, failing as soon as it passes; each round runs 50 ms of looper time
    // and sleeps 20 ms, and a final idle() runs whatever the last round posted.
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(20);
    }
    idle();
  }

  private static String toast() {
    // Empty when no toast has been shown, so waitForToast compares texts instead of meeting null.
    return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast().toString();
  }

  private static void waitForToast(String text) throws InterruptedException {
    waitFor(() -> toast().equals(text));
  }

  /** fav_tag of a channel: the playlist key (hash of the lowercased URL), the category and the name. */
  private static String tag(String url, String group, String name) {
    // For url u, group News and name Demo News this gives hashKey(u lowercased) +
    // "_News_Demo_News"; spaces become underscores and every other character stays.
    return EpgLoader.hashKey(url.toLowerCase()) + "_" + (group + "_" + name).replace(' ', '_');
  }

  private String file(String name, String text) throws Exception {
    File file = new File(Files.createTempDirectory("pl").toFile(), name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return "file://" + file.getAbsolutePath();
  }

  private void playlists(String defaultUrl, String... nameUrl) throws Exception {
    JSONArray list = new JSONArray();
    // nameUrl holds name and url in pairs, and each pair becomes one {name, url} entry of pl_data.
    for (int i = 0; i < nameUrl.length; i += 2) {
      list.put(new JSONObject().put("name", nameUrl[i]).put("url", nameUrl[i + 1]));
    }
    prefs().edit().putString("pl_data", list.toString()).putString("pl_default", defaultUrl).commit();
  }

  /** Starts the main screen and waits until its channel list load is over. */
  private MainActivity start() throws InterruptedException {
    // The log is cleared so the tests that read it see only this start.
    AppUtils.logBuffer = "";
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    // The load is over once channelsLoaded is set, no playlist load is pending and the engine
    // status has left searching.
    waitFor(() -> AppState.channelsLoaded && !AppState.loadPlaylistPending
        && !AppState.aceStatus.equals("searching"));
    return controller.get();
  }

  private static AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** Whether the dialog in front shows this title or message. */
  private static boolean shown(String text) {
    AlertDialog dialog = dialog();
    // A dismissed or hidden dialog never counts, so an older dialog with the same text cannot
    // match.
    if (dialog == null || !dialog.isShowing()) return false;
    // The title view is found by the framework id alertTitle, looked up by name because android.R
    // does not expose it.
    View title = dialog.findViewById(dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
    View message = dialog.findViewById(android.R.id.message);
    // Matches when either the title or the message equals the text exactly.
    return title instanceof TextView && text.equals(String.valueOf(((TextView) title).getText()))
        || message instanceof TextView && text.equals(String.valueOf(((TextView) message).getText()));
  }

  private static void press(int button) {
    dialog().getButton(button).performClick();
    idle();
  }

  private static EditText field(View view) {
    // Depth-first search for the first EditText under the view; returns null when there is none.
    if (view instanceof EditText) return (EditText) view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        EditText found = field(((ViewGroup) view).getChildAt(i));
        if (found != null) return found;
      }
    }
    return null;
  }

  private static EditText field() {
    return field(dialog().getWindow().getDecorView());
  }

  /** The texts a list dialog shows. */
  private static List<String> rows(ListView list) {
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < list.getChildCount(); i++) {
      // Only the rows laid out now are children, so rows scrolled off screen are not listed.
      texts.add(String.valueOf(((TextView) list.getChildAt(i).findViewById(R.id.playlistName)).getText()));
    }
    return texts;
  }

  /** Moves the D-pad selection of the playlist selector to the row and presses OK on it. */
  private static void pick(MainActivity activity, int position) {
    ListView list = activity.playlistView;
    // setSelection holds because setUp left touch mode; the click then goes to the selected row's
    // view.
    list.setSelection(position);
    idle();
    list.performItemClick(list.getSelectedView(), position, position);
    idle();
  }

  private static void longPress(MainActivity activity, int position) {
    ListView list = activity.playlistView;
    list.setSelection(position);
    idle();
    // Calls the list's long-click listener with the selected row, which is how the row's popup
    // menu opens.
    list.getOnItemLongClickListener().onItemLongClick(list, list.getSelectedView(), position, position);
    idle();
  }

  private static MenuItem menuItem(int id) {
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    // Null when the menu has no item with that id.
    return popup.getMenu().findItem(id);
  }

  /** Picks the item of the open popup menu, as its click listener (the activity) gets it. */
  private static void choose(MainActivity activity, int id) {
    // The activity is the popup's click listener, so the item goes straight to onMenuItemClick.
    activity.onMenuItemClick(menuItem(id));
    idle();
  }

  private static List<String> names(List<app.core.Channel> channels) {
    List<String> names = new ArrayList<>();
    for (app.core.Channel channel : channels) {
      names.add(channel.name);
    }
    return names;
  }

  // ---- Job 11: load the channel list of the current playlist ----

  @Test
  public void coldStartLoadsPlaylistIntoBrowserResumesLastChannelAndStartsEpg() throws Exception {
    playlists(DEMO, "demo", DEMO);
    // The favourites select Demo News and Demo Sport, and last_channel points at Demo Sport with
    // index 1.
    prefs().edit().putStringSet("favorites", new HashSet<>(Arrays.asList(tag(DEMO, "News", "Demo News"),
        tag(DEMO, "Sport", "Demo Sport"))))
        .putString("last_channel", new JSONObject().put("fav_tag", tag(DEMO, "Sport", "Demo Sport"))
            .put("name", "Demo Sport").put("url", SPORT).put("index", 1).toString()).commit();
    MainActivity activity = start();
    waitForToast("Channels loaded");

    // The categories keep the playlist's order: News, Sport, Movies.
    assertEquals("[\"News\",\"Sport\",\"Movies\"]", String.valueOf(AppState.playlist.names()));
    JSONObject sport = AppState.playlist.getJSONArray("Sport").getJSONObject(0);
    assertEquals("demo-sport", sport.getString("tvg_id"));
    assertEquals(SPORT, sport.getString("url"));
    // The browser shows the selected channels; every channel of the playlist is kept for the grid.
    assertEquals("[Demo News, Demo Sport]", String.valueOf(names(ChannelList.channels)));
    assertEquals(3, ChannelList.recentChannels.size());
    // The last channel is played again, the EPG named by the playlist loads, the channels are cached.
    assertEquals(1, AppState.scrollPos);
    assertNotNull(activity.player);
    assertEquals("http://epg.it999.ru/epg2.xml.gz", activity.currentEpg.url);
    // The cache key is hashKey of the lowercased playlist URL, the same value tag() starts with.
    assertTrue(prefs().getString(EpgLoader.hashKey(DEMO.toLowerCase()), "").contains("Demo Movies"));
  }

  @Test
  public void parserReadsGroupsLogosEpgIdsAndAceLinksOfM3u() throws Exception {
    String url = file("Tv.m3u", M3U);
    JSONObject playlist = new PlaylistParser().parse(url, true);

    assertEquals("[\"Films, drama\",\"Kids\"]", String.valueOf(playlist.names()));
    JSONObject first = playlist.getJSONArray("Films, drama").getJSONObject(0);
    assertEquals("First \"One\"", first.getString("name"));
    assertEquals("first-id", first.getString("tvg_id"));
    assertEquals("https://api.example/logo/first.png", first.getString("badge"));
    assertEquals("acestream://1111111111111111111111111111111111111111", first.getString("url"));
    // fav_tag keeps the name's quotes and the category's comma; only spaces are replaced.
    assertEquals(tag(url, "Films, drama", "First \"One\""), first.getString("fav_tag"));
    // #EXTGRP names the category of the entries after it; options lines are skipped.
    JSONArray kids = playlist.getJSONArray("Kids");
    assertEquals(2, kids.length());
    assertEquals("", kids.getJSONObject(1).getString("tvg_id"));
    assertEquals("http://127.0.0.1:6878/ace/manifest.m3u8?infohash=3333333333333333333333333333333333333333",
        kids.getJSONObject(1).getString("url"));
    // The playlist being opened names its EPG.
    assertEquals("http://epg.it999.ru/epg2.xml.gz", AppState.currentEpgUrl);
    // A list without groups puts its channels under "Other", named by their URL when untitled.
    JSONObject plain = new PlaylistParser().parse(file("plain.m3u", "http://a.example/1\n"), false);
    assertEquals("http://a.example/1", plain.getJSONArray("Other").getJSONObject(0).getString("name"));
    // A file that cannot be read gives null, not an empty playlist.
    assertNull(new PlaylistParser().parse("file:///no/such/list.m3u", true));
  }

  @Test
  public void parserReadsRadioListsFromTextPlsAndFiles() throws Exception {
    PlaylistParser parser = new PlaylistParser();
    // The PLS text lists File2 before File1 and has no Title2; entries come out in number order,
    // and an untitled one is named by its URL. replace undoes the JSON escaping of '/'.
    assertEquals("[{\"name\":\"Jazz\",\"url\":\"http://r.example/jazz\"},{\"name\":\"http://r.example/pop\","
        + "\"url\":\"http://r.example/pop\"}]", parser.parse("[playlist]\nFile2=http://r.example/pop\n"
        + "Title1=Jazz\nFile1=http://r.example/jazz\nNumberOfEntries=2\n").toString().replace("\\/", "/"));
    // The one-argument parse reads a file URL as a radio M3U, and the #EXTINF title becomes the
    // name.
    assertEquals("Rock", parser.parse(file("r.m3u", "#EXTM3U\n#EXTINF:-1,Rock\nhttp://r.example/rock\n"))
        .getJSONObject(0).getString("name"));
    // A fetched list that is one stream URL is that station, not a URL to fetch again.
    assertEquals("http://r.example/live.mp3", parser.parse("http://r.example/live.mp3\n").getJSONObject(0).getString("url"));
    assertNull(parser.parse("file:///no/such/radio.pls"));
  }

  @Test
  public void channelsJoinTheCumulativeCachePerCategoryWithoutDuplicates() throws Exception {
    // The file holds only One in News; the cache already holds One, Gone and an Old category with
    // Kept.
    String url = file("a.m3u", "#EXTINF:-1 group-title=\"News\",One\nhttp://x/1\n");
    JSONObject cached = new JSONObject()
        .put("News", new JSONArray().put(new JSONObject().put("name", "One").put("fav_tag", tag(url, "News", "One"))
            .put("tvg_id", "").put("url", "http://x/1").put("badge", ""))
            .put(new JSONObject().put("name", "Gone").put("fav_tag", tag(url, "News", "Gone"))
                .put("tvg_id", "").put("url", "http://x/0").put("badge", "")))
        .put("Old", new JSONArray().put(new JSONObject().put("name", "Kept")));
    playlists(url, "a", url);
    prefs().edit().putString(EpgLoader.hashKey(url.toLowerCase()), cached.toString()).commit();
    start();

    // The merge adds no duplicate: News keeps One, then Gone, Old stays, and the cache is
    // rewritten with exactly the merged playlist.
    assertEquals(2, AppState.playlist.getJSONArray("News").length());
    assertEquals("Gone", AppState.playlist.getJSONArray("News").getJSONObject(1).getString("name"));
    assertEquals("Kept", AppState.playlist.getJSONArray("Old").getJSONObject(0).getString("name"));
    assertEquals(AppState.playlist.toString(), prefs().getString(EpgLoader.hashKey(url.toLowerCase()), ""));
  }

  @Test
  public void failedLoadsOpenTheSelectorWithTheirReason() throws Exception {
    // The first playlist's file is missing and the second holds only the header, so the default
    // load fails and the selector opens.
    String empty = file("empty.m3u", "#EXTM3U\n");
    playlists("file:///no/such/list.m3u", "gone", "file:///no/such/list.m3u", "empty", empty);
    MainActivity activity = start();
    waitForToast("Cannot load the playlist");
    assertTrue(dialog().isShowing());
    // The selector lists the playlists in pl_data order and ends with the add entry.
    assertEquals("[gone, empty, + Add playlist]", String.valueOf(rows(activity.playlistView)));

    // Picking the empty playlist gives its own reason in the toast.
    pick(activity, 1);
    waitForToast("The playlist is empty");
    // With one playlist only, a load that fails asks for another playlist.
    AppState.channels = new JSONArray().put(new JSONObject().put("name", "gone").put("url", "file:///no/such/list.m3u"));
    AppState.playlistUrl = "file:///no/such/list.m3u";
    activity.refreshPlayback(true);
    waitForToast("Add a playlist to continue");
  }

  @Test
  public void withoutSelectedChannelsTheGridOpensOrFavouritesOfAnotherPlaylistAreOffered() throws Exception {
    // No favourite belongs to this playlist, so no channel is selected and the app starts
    // GridActivity.
    String url = file("a.m3u", M3U);
    playlists(url, "a", url);
    MainActivity activity = start();
    waitForToast("No channels selected");
    assertEquals(GridActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

    // These keys start with x, not with this playlist's hash, so they count as favourites of
    // another playlist.
    AppState.favoriteKeys.addAll(Arrays.asList("x_News_Demo_News", "x_Sport_Demo_Sport", "x_Movies_Demo_Movies"));
    activity.refreshPlayback(true);
    waitFor(() -> shown("No channels are selected. Import favourites?"));
  }

  @Test
  @Config(shadows = TestHost.PlayServices.class, instrumentedPackages = "com.google.android.gms.common")
  public void anAuthorizedLoadSavesOneAutoBackupADay() throws Exception {
    playlists(DEMO, "demo", DEMO);
    prefs().edit().putStringSet("favorites", Collections.singleton(tag(DEMO, "News", "Demo News"))).commit();
    GoogleSignIn.setTestAccount(account());
    MainActivity activity = start();
    waitForToast("Channels loaded");
    // While not authorized, no backup is made and the date stays empty.
    assertEquals("", activity.lastAutoBackupDate);

    AppState.authorized = true;
    activity.refreshPlayback(true);
    // The backup date is today's local date as yyyyMMdd; a second refresh on the same day only
    // logs that the backup is done.
    String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
    waitFor(() -> today.equals(activity.lastAutoBackupDate));
    AppUtils.logBuffer = "";
    activity.refreshPlayback(true);
    waitFor(() -> AppUtils.logBuffer.contains("Auto backup on " + today + " already done"));
  }

  // ---- Job 12: the playlist selector ----

  @Test
  public void firstRunSelectorOffersTheDemoPlaylistServedByTheBackend() throws Exception {
    // With no pl_data, the selector offers the playlist the backend serves, then Restore and Add.
    MainActivity activity = start();
    waitForToast("Add a playlist to continue");
    assertEquals("[test_playlist, Restore from backup, + Add playlist]", String.valueOf(rows(activity.playlistView)));

    // Picking it makes it the current playlist and its only pl_data entry; with no favourites, no
    // channel is selected.
    pick(activity, 0);
    waitForToast("No channels selected");
    assertEquals(DEMO, AppState.playlistUrl);
    assertEquals(3, ChannelList.recentChannels.size());
    // JSONObject writes '/' as '\/', hence the replace.
    assertEquals("[{\"name\":\"test_playlist\",\"url\":\"" + DEMO.replace("/", "\\/") + "\"}]", prefs().getString("pl_data", ""));
  }

  @Test
  public void selectorMenusCancelAndTheLonelyAddEntry() throws Exception {
    // An empty pl_default leaves no current playlist; the rows are demo, Restore and Add.
    playlists("", "demo", DEMO);
    MainActivity activity = start();
    // A real playlist has its menu on a long press; the add entry has none.
    longPress(activity, 0);
    assertTrue(menuItem(R.id.editPlaylist).isVisible());
    assertFalse(menuItem(R.id.sharePlaylist).isVisible());
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    // A long press on the add entry opens no popup, so the latest popup is still the one from row
    // 0.
    longPress(activity, 2);
    assertEquals(menu, ShadowPopupMenu.getLatestPopupMenu());
    // "Restore" signs in first: without Play services the app says so.
    pick(activity, 1);
    assertTrue(AppState.restoreRequested);
    // Cancelling while there are no channels asks again.
    activity.showPlaylistDialog("", false);
    idle();
    AlertDialog selector = activity.dialog;
    // cancel() takes the dialog's cancel path; with no channels loaded, the app shows a new
    // selector, so activity.dialog changes.
    selector.cancel();
    idle();
    assertTrue(activity.dialog != selector && activity.dialog.isShowing());
    // With no playlist at all, the add dialog opens at once.
    AppState.playlistUrl = "x";
    AppState.channels = new JSONArray();
    activity.showPlaylistDialog("", false);
    idle();
    assertEquals("playlist_1", field().getText().toString());
  }

  // ---- Job 13: add a TV playlist ----

  @Test
  public void addByUrlSavesThePlaylistAndOpensItOnYes() throws Exception {
    String url = file("b.m3u", M3U);
    playlists(DEMO, "demo", DEMO);
    MainActivity activity = start();
    activity.showPlaylistDialog("", true);
    idle();
    // With one saved playlist, row 1 is the add entry, and picking it opens the add menu.
    pick(activity, 1);
    choose(activity, R.id.tvAddUrl);
    // playlist_2 is one past the single saved playlist.
    assertEquals("playlist_2", field().getText().toString());
    field().setText("Mine");
    // The first OK takes the name and brings up the URL field; the second OK takes the URL.
    press(DialogInterface.BUTTON_POSITIVE);
    field().setText(url);
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(shown("Playlist Mine was added. Open it now?"));
    // Toasts are reset so the wait below sees only a toast shown after the playlist opens.
    ShadowToast.reset();
    press(DialogInterface.BUTTON_POSITIVE);
    waitForToast("No channels selected");

    assertEquals(url, AppState.playlistUrl);
    assertEquals(url, prefs().getString("pl_default", ""));
    assertTrue(prefs().getString("pl_data", "").contains("\"name\":\"Mine\""));
    assertNotNull(AppState.playlist.getJSONArray("Kids"));
    // A URL without a scheme is taken as http.
    activity.addPlaylist("web", "lists.example/tv.m3u", true, false);
    assertTrue(prefs().getString("pl_data", "").contains("http:\\/\\/lists.example\\/tv.m3u"));
  }

  @Test
  public void addFromFileAsksForStorageThenTakesOnlyM3uFiles() throws Exception {
    playlists(DEMO, "demo", DEMO);
    MainActivity activity = start();
    // Robolectric's external storage is a real directory, so the files written here are what the
    // picker lists.
    File storage = Environment.getExternalStorageDirectory();
    // The uppercase .M3U8 extension is accepted; the .txt file is not.
    Files.write(new File(storage, "Home.M3U8").toPath(), M3U.getBytes(StandardCharsets.UTF_8));
    Files.write(new File(storage, "notes.txt").toPath(), "x".getBytes(StandardCharsets.UTF_8));
    activity.showPlaylistDialog("", true);
    idle();
    pick(activity, 1);
    choose(activity, R.id.tvAddFile);
    // Choosing the file entry first asks for storage permission, with request code 101.
    assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
    // The user allows it; the picker lists the storage, then its playlist files only.
    shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
    // The result is delivered by hand with grant result 0, PERMISSION_GRANTED, as the system would
    // send it.
    activity.onRequestPermissionsResult(101, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, new int[]{0});
    idle();
    // The first click opens the storage directory, where only Home.M3U8 is listed; the second
    // click adds it under its file name.
    dialog().getListView().performItemClick(null, 0, 0);
    idle();
    assertEquals(1, dialog().getListView().getAdapter().getCount());
    dialog().getListView().performItemClick(null, 0, 0);
    idle();
    String url = "file://" + new File(storage, "Home.M3U8").getAbsolutePath();
    assertTrue(AppState.channels.toString().contains("\"name\":\"Home.M3U8\",\"url\":\"" + url.replace("/", "\\/")));

    // The listener is called directly with the .txt path to reach the type check, and its toast
    // names the extension.
    new PlaylistFileListener(activity, "").onSelect(new File(storage, "notes.txt").getAbsolutePath());
    assertEquals("Wrong file type: txt", toast());
  }

  @Test
  public void addFromPhoneShowsTheQrCodeAndTakesThePostedForm() throws Exception {
    playlists(DEMO, "demo", DEMO);
    MainActivity activity = start();
    activity.showPlaylistDialog("", true);
    idle();
    pick(activity, 1);
    choose(activity, R.id.tvAddPhone);
    // The wait covers the QR layout showing for the phone add; the app's web server then answers
    // the form post.
    waitFor(() -> activity.findViewById(R.id.qrCodeLayout).getVisibility() == View.VISIBLE);
    assertEquals("Scan to send a playlist from your phone",
        String.valueOf(((TextView) activity.findViewById(R.id.mainQRCodeLabel)).getText()));

    HttpURLConnection post = (HttpURLConnection) new URL("http://127.0.0.1:8000/submit_playlist").openConnection();
    post.setDoOutput(true);
    try (OutputStream out = post.getOutputStream()) {
      out.write("type=tv&pl_name=Phone+list&pl_url=lists.example%2Fphone.m3u".getBytes(StandardCharsets.UTF_8));
    }
    // getResponseCode sends the request and waits for the answer.
    assertEquals(200, post.getResponseCode());
    waitFor(() -> AppState.channels.toString().contains("Phone list"));
    assertTrue(AppState.channels.toString().contains("http:\\/\\/lists.example\\/phone.m3u"));
    assertTrue(shown("Playlist added"));
  }

  @Test
  public void aceNetworkEntryIsOfferedOnlyWithEngineAndLicence() throws Exception {
    playlists(DEMO, "demo", DEMO);
    MainActivity activity = start();
    activity.showPlaylistDialog("", true);
    idle();
    pick(activity, 1);
    // The engine is reachable but the app is not authorized, so the Ace entry stays hidden; after
    // authorizing, reopening the menu shows it.
    assertEquals("ok", AppState.aceStatus);
    assertFalse(menuItem(R.id.tvAddAce).isVisible());

    AppState.authorized = true;
    pick(activity, 1);
    assertTrue(menuItem(R.id.tvAddAce).isVisible());
    choose(activity, R.id.tvAddAce);
    // The entry is saved with the wildcard acestream URL.
    assertTrue(prefs().getString("pl_data", "").contains("{\"name\":\"AceStream Network\",\"url\":\"acestream:\\/\\/*\"}"));
  }

  // ---- Job 14: open a playlist ----

  @Test
  public void openingAsksWhetherToResetUrlOverrides() throws Exception {
    String url = file("c.m3u", M3U);
    playlists(DEMO, "demo", DEMO, "c", url);
    // A saved override makes opening a playlist ask whether to reset the overrides.
    prefs().edit().putString("url_override", "{\"x\":\"http://y\"}").commit();
    MainActivity activity = start();
    activity.showPlaylistDialog("", true);
    idle();
    longPress(activity, 1);
    choose(activity, R.id.openPlaylist);
    waitFor(() -> shown("Reset all changed channel URLs?"));
    // No keeps the overrides and still opens the playlist; Yes on the next open empties them to
    // {}.
    press(DialogInterface.BUTTON_NEGATIVE);
    waitFor(() -> url.equals(AppState.playlistUrl) && AppState.playlist != null && AppState.playlist.has("Kids"));
    assertEquals("{\"x\":\"http:\\/\\/y\"}", prefs().getString("url_override", ""));

    activity.openPlaylist(DEMO, false);
    waitFor(() -> shown("Reset all changed channel URLs?"));
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals("{}", prefs().getString("url_override", ""));
    waitFor(() -> AppState.playlist != null && AppState.playlist.has("Sport"));
  }

  @Test
  public void theAceStreamNetworkNeedsASubscription() throws Exception {
    playlists(DEMO, "demo", DEMO, "AceStream Network", "acestream://*");
    MainActivity activity = start();
    // Opening the network playlist asks for a subscription; cancelling falls back to the selector
    // with a toast.
    activity.openPlaylist("acestream://*", false);
    idle();
    assertTrue(shown("A subscription is required. Continue?"));
    dialog().cancel();
    idle();
    assertEquals("Please select a playlist", toast());
    assertTrue(activity.dialog.isShowing());
  }

  // ---- Job 15: edit, delete, clear the cache ----

  @Test
  public void editingTheDefaultPlaylistMovesItsFavouritesAndCacheAndReloads() throws Exception {
    String oldUrl = file("d.m3u", M3U);
    String newUrl = file("e.m3u", M3U);
    playlists(oldUrl, "d", oldUrl);
    // One favourite is Plain in Kids of this playlist; other_x belongs to no playlist here.
    prefs().edit().putStringSet("favorites", new HashSet<>(Arrays.asList(tag(oldUrl, "Kids", "Plain"), "other_x"))).commit();
    MainActivity activity = start();
    waitForToast("Channels loaded");
    activity.showPlaylistDialog("", true);
    idle();
    longPress(activity, 0);
    choose(activity, R.id.editPlaylist);
    // The edit dialog is prefilled with the name first and then with the URL.
    assertEquals("d", field().getText().toString());
    field().setText("renamed");
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(oldUrl, field().getText().toString());
    field().setText(newUrl);
    press(DialogInterface.BUTTON_POSITIVE);
    waitFor(() -> !AppState.loadPlaylistPending && AppState.playlistUrl.equals(newUrl) && AppState.playlist != null);

    // Tags of the old URL move to the new URL's hash and other keys stay, so Plain is still
    // selected and the new cache key holds the channels.
    assertEquals(new HashSet<>(Arrays.asList(tag(newUrl, "Kids", "Plain"), "other_x")), AppState.favoriteKeys);
    assertEquals("renamed", AppState.channels.getJSONObject(0).getString("name"));
    assertEquals("[Plain]", String.valueOf(names(ChannelList.channels)));
    assertTrue(prefs().getString(EpgLoader.hashKey(newUrl.toLowerCase()), "").contains("Plain"));
  }

  @Test
  public void editingTheDefaultPlaylistWithoutFavouritesAlsoMovesItsCacheAndReloads() throws Exception {
    String oldUrl = file("i.m3u", M3U);
    String newUrl = file("j.m3u", M3U);
    playlists(oldUrl, "i", oldUrl);
    MainActivity activity = start();
    activity.showPlaylistDialog("", true);
    idle();
    longPress(activity, 0);
    choose(activity, R.id.editPlaylist);
    // OK keeps the prefilled name unchanged.
    press(DialogInterface.BUTTON_POSITIVE);
    field().setText(newUrl);
    press(DialogInterface.BUTTON_POSITIVE);
    waitFor(() -> AppState.playlistUrl.equals(newUrl) && AppState.playlist != null);
    assertTrue(prefs().getString(EpgLoader.hashKey(newUrl.toLowerCase()), "").contains("Plain"));
  }

  @Test
  public void deletingAsksFirstAndClearingTheCacheDropsTheCachedChannels() throws Exception {
    String url = file("f.m3u", M3U);
    playlists(DEMO, "demo", DEMO, "f", url);
    // A cached entry under f's key, which Clear cache must remove.
    prefs().edit().putString(EpgLoader.hashKey(url.toLowerCase()), "{\"Old\":[]}").commit();
    MainActivity activity = start();
    activity.showPlaylistDialog("", true);
    idle();
    longPress(activity, 1);
    choose(activity, R.id.clearPlaylistCache);
    // Clearing removes the whole preference key rather than emptying it.
    assertFalse(prefs().contains(EpgLoader.hashKey(url.toLowerCase())));

    longPress(activity, 1);
    choose(activity, R.id.deletePlaylist);
    assertTrue(shown("Delete this playlist?"));
    press(DialogInterface.BUTTON_NEGATIVE);
    assertEquals(3, AppState.channels.length());
    longPress(activity, 1);
    choose(activity, R.id.deletePlaylist);
    press(DialogInterface.BUTTON_POSITIVE);
    idle();
    // After Yes, only demo and the add entry remain.
    assertEquals("[demo, + Add playlist]", String.valueOf(rows(activity.playlistView)));
  }

  // ---- Job 16: share a playlist ----

  private static GoogleSignInAccount account() {
    // Builds a GoogleSignInAccount through zab with fixed test values.
    return GoogleSignInAccount.zab("1234", "id-token-1", "user@mail.example", "User Name", "User", "Name",
        null, Long.MAX_VALUE / 1000, "obf", Collections.emptySet());
  }

  @Test
  @Config(shadows = TestHost.PlayServices.class, instrumentedPackages = "com.google.android.gms.common")
  public void sharingSendsTheSelectedPlaylistToTheRecipient() throws Exception {
    playlists(DEMO, "demo", DEMO);
    GoogleSignIn.setTestAccount(account());
    MainActivity activity = start();
    activity.showPlaylistDialog("", true);
    idle();
    longPress(activity, 0);
    // Share stays hidden until the app is authorized.
    assertFalse(menuItem(R.id.sharePlaylist).isVisible());

    AppState.authorized = true;
    longPress(activity, 0);
    assertTrue(menuItem(R.id.sharePlaylist).isVisible());
    choose(activity, R.id.sharePlaylist);
    assertTrue(shown("Share with (e-mail)"));
    // A bare name is sent with @gmail.com appended, as the saved share shows.
    field().setText("friend");
    press(DialogInterface.BUTTON_POSITIVE);
    waitForToast("Shared");
    // The shares directory under the stubserver.work property holds one JSON file per share; the
    // last by sorted file name is read.
    File[] shares = new File(System.getProperty("stubserver.work"), "shares").listFiles();
    Arrays.sort(shares);
    JSONObject share = new JSONObject(new String(Files.readAllBytes(shares[shares.length - 1].toPath()), StandardCharsets.UTF_8));
    assertEquals("friend@gmail.com", share.getString("email"));
    assertEquals("playlist", share.getJSONObject("data").getString("type"));
    assertEquals(DEMO, share.getJSONObject("data").getJSONObject("data").getString("url"));
  }

  // ---- Job 17: import favourites after switching playlist ----

  @Test
  public void favouritesOfAnotherPlaylistAreImportedByName() throws Exception {
    String url = file("g.m3u", M3U);
    playlists(url, "g", url);
    // All three favourites are tags of the demo playlist, none of which exists in g.
    prefs().edit().putStringSet("favorites", new HashSet<>(Arrays.asList(tag(DEMO, "News", "Demo News"),
        tag(DEMO, "Sport", "Demo Sport"), tag(DEMO, "Movies", "Demo Movies")))).commit();
    MainActivity activity = start();
    waitFor(() -> shown("No channels are selected. Import favourites?"));
    // Yes starts the import; the second dialog then chooses how to match.
    press(DialogInterface.BUTTON_POSITIVE);
    // By name and category nothing matches ("Kids" here, "Sport" there): the grid opens.
    press(DialogInterface.BUTTON_NEGATIVE);
    assertEquals("No channels selected", toast());
    assertEquals(GridActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    // The declined import leaves the three old keys as they were.
    assertEquals(3, AppState.favoriteKeys.size());

    activity.refreshPlayback(true);
    waitFor(() -> shown("No channels are selected. Import favourites?"));
    // Yes to both matches by name only, so Demo Sport of the demo playlist becomes this playlist's
    // Kids channel Demo Sport.
    press(DialogInterface.BUTTON_POSITIVE);
    press(DialogInterface.BUTTON_POSITIVE);
    waitForToast("Channels loaded");
    assertTrue(AppState.favoriteKeys.contains(tag(url, "Kids", "Demo Sport")));
    assertEquals("[Demo Sport]", String.valueOf(names(ChannelList.channels)));
  }

  // ---- Job 18: the EPG source of the current playlist ----

  @Test
  public void epgButtonStoresTheSourceOfTheCurrentPlaylistAndReloadsTheGuide() throws Exception {
    String url = file("h.m3u", M3U);
    playlists(url, "h", url);
    MainActivity activity = start();
    // The EPG item's dialog is prefilled with the EPG named in the playlist header.
    MainFragment.handleMenuItem(activity.mainFragment, "EPG", activity);
    idle();
    assertEquals("http://epg.it999.ru/epg2.xml.gz", field().getText().toString());
    field().setText("http://epg.it999.ru/other.xml");
    press(DialogInterface.BUTTON_POSITIVE);
    // The new source is stored under epg on the playlist's pl_data entry and loaded at once.
    assertTrue(prefs().getString("pl_data", "").contains("\"epg\":\"http:\\/\\/epg.it999.ru\\/other.xml\""));
    assertEquals("http://epg.it999.ru/other.xml", activity.currentEpg.url);

    // The stored source is offered next time; an empty one falls back to the default guide.
    MainFragment.handleMenuItem(activity.mainFragment, "EPG", activity);
    idle();
    assertEquals("http://epg.it999.ru/other.xml", field().getText().toString());
    field().setText("");
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(AppState.epgUrl, activity.currentEpg.url);
  }
}
