/*
 * Drives MainActivity under Robolectric to check that the programme guide is loaded, cached and
 * parsed, that it is shown on the player and in the full guide, and that internet radio can be
 * added and played. setUp resets the static AppState and ChannelList fields, which outlive each
 * test in the same JVM. start writes a playlist and preferences, builds the activity and runs it
 * until channels and the guide are loaded; tearDown destroys it. Guide data is built as XMLTV
 * relative to the current hour, so the assertions hold whenever the tests run. Loads finish on
 * other threads, so the main looper is advanced in small steps with real sleeps between them.
 */
package org.galletor.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.VerticalGridView;

import app.core.AppState;
import app.core.AppUtils;
import app.core.Channel;
import app.core.ChannelList;
import app.core.EpgLoader;
import app.core.EpgManager;
import app.core.HeaderActionListener;
import app.core.PlaylistFileCallback;
import app.core.TimedEntry;

import com.google.android.exoplayer2.Player;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.threeten.bp.ZoneOffset;

import webserver.AppApis;

/** Jobs 33-36: load and show the EPG, add and listen to internet radio. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class EpgRadioJobsTest {
  /**
   * The guide address exactly as it is written in the demo playlist; start replaces this text
   * character for character, so any difference leaves the playlist naming its own guide.
   */
  private static final String GUIDE = "http://epg.it999.ru/epg2.xml.gz";
  private static final String STATIONS = "http://radio.example:8080/stations.m3u";
  /**
   * The toast text is compared exactly by ShadowToast.showedToast, so it must match the app's
   * string as shown.
   */
  private static final String NOT_LOADED = "The TV guide is not loaded";
  /**
   * Titles the first test expects for Demo News, one per four-hour block of the Moscow day, picked
   * as hour / 4: at 14:00 Moscow time 14 / 4 = 3 gives "Evening News", and at 23:00 it gives 5,
   * "Night Wire".
   */
  private static final String[] NEWS = {"Morning News", "Midday Report", "Afternoon Briefing", "Evening News",
      "Late Edition", "Night Wire"};

  private Context context;
  private MainActivity activity;
  /**
   * Kept so tearDown can pause, stop and destroy the activity built by start; it stays null in a
   * test that never calls start.
   */
  private org.robolectric.android.controller.ActivityController<MainActivity> controller;

  @Before
  public void setUp() throws Exception {
    TestHost.setUp();
    context = RuntimeEnvironment.getApplication();
    // Each test starts unlicensed; only the tests that need the guide or the radio player set
    // authorized themselves.
    AppState.authorized = false;
    AppState.usePartialMatch = false;
    AppState.openEpgWhenMissing = false;
    AppState.timeOffsetSeconds = 0;
    AppState.channelsLoaded = false;
    AppState.loadPlaylistPending = false;
    MainActivity.ToastVisibility.toastPending = false;
    // Cleared so that start's waitFor only passes once this test's playlist has produced channels,
    // not a previous test's list.
    ChannelList.channels = null;
    AppState.playlist = null;
  }

  @After
  public void tearDown() {
    // Leaving the screen ends its loads and players before the next test.
    if (controller != null) controller.pause().stop().destroy();
    // Runs even when no activity was built, so that a ticker started in one test cannot act during
    // the next.
    AppUtils.stopTicker();
  }

  /** Starts the main screen on its default playlist, a file naming the guide, all its channels selected. */
  private void start(String guide) throws Exception {
    File playlist = new File(context.getFilesDir(), "tv.m3u");
    String text = new String(Files.readAllBytes(new File("stubs/data/demo.m3u").toPath()));
    Files.write(playlist.toPath(), text.replace(GUIDE, guide).getBytes());
    String url = "file://" + playlist.getPath();
    // Favourites are stored as the hash of the lowercased playlist URL, then _Group_Name; the
    // three entries select News, Sport and Movies, the three groups that openGuide expects.
    String key = EpgLoader.hashKey(url.toLowerCase());
    // first_run false passes the first-run screen, and pl_data with pl_default makes this file the
    // playlist that loads on start.
    context.getSharedPreferences(context.getPackageName(), 0).edit().putBoolean("first_run", false)
        .putString("pl_data", "[{\"name\":\"Test\",\"url\":\"" + url + "\"}]").putString("pl_default", url)
        .putStringSet("favorites", new HashSet<>(Arrays.asList(key + "_News_Demo_News", key + "_Sport_Demo_Sport",
            key + "_Movies_Demo_Movies"))).commit();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // Completes the sign-in step by hand, since no sign-in screen answers here; the wait that
    // follows runs the app until the channels and the guide are loaded.
    activity.onSignInResult(null);
    waitFor(() -> !AppState.loadPlaylistPending && ChannelList.channels != null && !ChannelList.channels.isEmpty()
        && activity.currentEpg != null && activity.currentEpg.isLoaded);
  }

  private void idle(int steps) throws InterruptedException {
    for (int i = 0; i < steps; i++) {
      // Each step moves the main looper's clock on by 100 ms, then sleeps 20 ms of real time so
      // that the loader threads can progress.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }
  }

  /** Runs the app until the condition holds (at most 60 s). */
  private void waitFor(BooleanSupplier done) throws InterruptedException {
    // The deadline is wall-clock time, 60 s from now; a condition that already holds costs no
    // idling.
    long end = System.currentTimeMillis() + 60000;
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      idle(1);
    }
    // The condition is checked once more after the loop, and the message reports the three loading
    // flags so a timeout shows which stage stalled.
    assertTrue("timed out: pending " + AppState.loadPlaylistPending + ", channels " + ChannelList.channels + ", guide "
        + (activity.currentEpg == null ? null : activity.currentEpg.isLoaded), done.getAsBoolean());
  }

  /**
   * Presses a remote key on the player (without letting the main looper run). The player is focused first, as
   * onResume does with the browser hidden: the first playback of a process scrolls the hidden browser and focuses
   * its headers.
   */
  private void key(int code) {
    // Without focus on the player, the key would reach whatever view kept focus after startup,
    // such as the browser's headers.
    activity.playerView.requestFocus();
    press(code);
  }

  /** A remote key to the focused view, as the guide gets it. */
  private void press(int code) {
    // Down and up share the same down time, and the up comes 100 ms later, as a short press does;
    // the looper is not run, so only the effects handled at once are visible.
    long now = SystemClock.uptimeMillis();
    activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
    activity.dispatchKeyEvent(new KeyEvent(now, now + 100, KeyEvent.ACTION_UP, code, 0));
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  /** The open dialog with this title, or null. */
  private static AlertDialog shown(String title) {
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      // Dismissed dialogs stay in the shown list, hence the isShowing check; String.valueOf turns
      // a null title into "null" instead of throwing.
      if (dialog instanceof AlertDialog && dialog.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
        return (AlertDialog) dialog;
      }
    }
    return null;
  }

  /** Types text into the open dialog's field and presses its OK button. */
  private void answer(String text) throws InterruptedException {
    // Takes the most recent dialog and assumes its custom view is a single EditText; any other
    // view makes the cast fail.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(dialog).getView()).setText(text);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle(1);
  }

  private static String today() {
    // Uses the default time zone, as the cache file prefix must match the day the app writes, e.g.
    // "20240105".
    return new SimpleDateFormat("yyyyMMdd").format(new Date());
  }

  /** The cache file name of a guide URL on a day. */
  private static String cacheName(String day, String url) {
    return day + "-" + EpgLoader.hashKey(url.substring(url.indexOf("://") + 3).toLowerCase()) + ".xml.gz";
  }

  private void writeGzip(String name, String text) throws Exception {
    // Written under the same files directory the app caches into, so a test can plant a stale or a
    // current cache before start.
    try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(new File(context.getFilesDir(), name)))) {
      out.write(text.getBytes("UTF-8"));
    }
  }

  /** XMLTV time of now plus hours, in UTC. */
  private static String at(int hours) {
    // Minutes and seconds are literal zeros, so times fall on the hour: at 10:37 UTC, at(-1) is
    // 09:00 and at(2) is 12:00, both with +0000.
    return ZonedDateTime.now(ZoneId.of("UTC")).plusHours(hours).format(java.time.format.DateTimeFormatter.ofPattern(
        "yyyyMMddHH0000 +0000"));
  }

  private static String programme(String channel, int from, int to, String title) {
    // The description is "About " plus the title, which tests reading token can predict.
    return "<programme start=\"" + at(from) + "\" stop=\"" + at(to) + "\" channel=\"" + channel + "\"><title>" + title
        + "</title><desc>About " + title + "</desc></programme>";
  }

  private Channel channel(String name) {
    // Returns the first channel with exactly this name, or null; ChannelList.channels must already
    // be loaded.
    for (Channel channel : ChannelList.channels) {
      if (channel.name.equals(name)) return channel;
    }
    return null;
  }

  // Job 33: the guide named by the playlist is downloaded, cached for the day (older days dropped) and
  // parsed into programmes per channel.
  @Test
  public void playlistGuideIsDownloadedCachedAndParsedPerChannel() throws Exception {
    // A cache from a past day, present before start, so the load can be shown to delete older
    // days.
    writeGzip(cacheName("20000101", GUIDE), "old");
    start(GUIDE);
    List<String> files = Arrays.asList(context.fileList());
    assertTrue(files.contains(cacheName(today(), GUIDE)));
    assertFalse(files.contains(cacheName("20000101", GUIDE)));
    Channel news = channel("Demo News");
    // displayName returns the guide's channel id once the channel is matched, here "demo-news"
    // rather than the playlist name.
    assertEquals("demo-news", news.displayName());
    TimedEntry now = activity.currentEpg.getCurrentProgramme(news.displayName());
    // The current programme's title is held in url and its description in token, as the next
    // assertion shows.
    assertEquals(NEWS[ZonedDateTime.now(ZoneId.of("Europe/Moscow")).getHour() / 4], now.url);
    assertEquals(now.url + " on Demo News.", now.token);
  }

  // Job 33: today's cached guide is parsed without a download (this address serves nothing); a reload
  // cancels and empties the manager it replaces.
  @Test
  public void todaysCacheIsReadAndReloadReplacesManager() throws Exception {
    // Nothing is served at this address, so the only way to get programmes is the cache file
    // written for today.
    String url = "http://epg.it999.ru/cached.xml.gz";
    writeGzip(cacheName(today(), url), "<tv><channel id=\"n\"><display-name>Demo News</display-name></channel>"
        + programme("n", -1, 1, "Cached News") + "</tv>");
    start(url);
    EpgManager first = activity.currentEpg;
    assertEquals("Cached News", first.getCurrentProgramme("n").url);
    // Pool threads are counted before the reload, so the test can check that the replaced manager
    // leaves none of its work behind.
    int pools = TestHost.idlePoolThreads();
    activity.loadEpgForPlaylist();
    // Waits for three things at once: a new manager, that manager loaded, and the old manager's
    // programmes set to null.
    waitFor(() -> activity.currentEpg != first && activity.currentEpg.isLoaded && first.programmes == null);
    assertTrue(TestHost.idlePoolThreadsBackTo(pools));
    assertTrue(first.cancelled);
    assertEquals("Cached News", activity.currentEpg.getCurrentProgramme("n").url);
  }

  // Job 33: channels match by exact name, by leading words only with partial matching on; programmes
  // before their channel or ended over 2 h ago are dropped; times keep their offset.
  @Test
  public void parseMatchesNamesAndKeepsRecentProgrammes() throws Exception {
    // This guide does not exist; start only needs the channels, and the managers below are parsed
    // by hand.
    start("http://epg.it999.ru/none.xml.gz");
    // "Too Early" comes before channel s is declared, so it is dropped; "Ended" stopped 3 h ago,
    // past the 2 h limit; "Recent" stopped 1 h ago and is kept. Without partial matching, neither
    // Sport HD nor Music Box matches a playlist channel.
    String xml = "<tv>" + programme("s", -1, 1, "Too Early")
        + "<channel id=\"n\"><display-name>News</display-name><display-name>demo news</display-name></channel>"
        + "<channel id=\"s\"><display-name>Demo Sport HD</display-name></channel>"
        + "<channel id=\"m\"><display-name>Music Box</display-name></channel>"
        + programme("n", -4, -3, "Ended") + programme("n", -2, -1, "Recent") + programme("n", -1, 2, "Now On")
        + programme("s", -1, 1, "Match") + programme("m", -1, 1, "Song") + "</tv>";
    EpgManager exact = new EpgManager(activity, "http://x/1.xml.gz");
    exact.reset();
    // Each manager is reset before parseEpg is called, and parseEpg reads from a Reader, so no
    // file or download is involved.
    exact.parseEpg(new StringReader(xml));
    assertEquals(Arrays.asList("Recent", "Now On"), Arrays.asList(exact.parsedProgrammes.get(0).url,
        exact.parsedProgrammes.get(1).url));
    assertEquals(2, exact.parsedProgrammes.size());
    // Compared as epoch milliseconds, so the +0000 offset in the text has to be honoured when the
    // time is parsed.
    assertEquals(ZonedDateTime.parse(at(-1), java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z"))
        .toInstant().toEpochMilli(), exact.parsedProgrammes.get(1).start.getTime());
    assertTrue(exact.channelIds.containsAll(Arrays.asList("demo news", "Demo Sport HD", "Music Box")));
    // Matching ignores case ("demo news" against "Demo News") and sets the channel's displayName
    // to the guide id.
    assertEquals("n", channel("Demo News").displayName());

    // With partial matching, "Demo Sport" matches "Demo Sport HD" by its leading words, which adds
    // "Match" as the third programme.
    AppState.usePartialMatch = true;
    EpgManager partial = new EpgManager(activity, "http://x/2.xml.gz");
    partial.reset();
    partial.parseEpg(new StringReader(xml));
    assertEquals("s", channel("Demo Sport").displayName());
    assertEquals(3, partial.parsedProgrammes.size());
    assertEquals("Match", partial.parsedProgrammes.get(2).url);
  }

  // Jobs 33, 34: a guide that cannot be downloaded, or that is plain XML where gzip is read, is not loaded (the
  // broken file is deleted); Right and the guide then say so, and the guide is refused while channels load.
  @Test
  public void missingOrPlainGuideIsNotLoaded() throws Exception {
    start("http://epg.it999.ru/missing.xml.gz");
    // The download fails, so the load ends with the not-loaded toast and an empty programme list
    // instead of a null one.
    waitFor(() -> ShadowToast.showedToast(NOT_LOADED));
    assertTrue(activity.currentEpg.programmes.isEmpty());
    ShadowToast.reset();
    key(KeyEvent.KEYCODE_DPAD_RIGHT);
    assertTrue(ShadowToast.showedToast(NOT_LOADED));
    ShadowToast.reset();
    // The guide refuses to open and epgVisible stays false.
    activity.toggleEpg(true);
    assertTrue(ShadowToast.showedToast(NOT_LOADED));
    assertFalse(activity.epgVisible);
    // While channels load, the guide gives the loading toast instead; the flag is cleared
    // afterwards so the waits below are not held up by it.
    AppState.loadPlaylistPending = true;
    activity.toggleEpg(true);
    assertTrue(ShadowToast.showedToast("Channels are loading..."));
    AppState.loadPlaylistPending = false;

    String plain = "http://epg.it999.ru/epg2.xml";
    ShadowToast.reset();
    // Points the first playlist entry at a plain XML guide, which the loader reads as gzip and
    // fails on.
    AppState.channels.getJSONObject(0).put("epg", plain);
    activity.loadEpgForPlaylist();
    waitFor(() -> ShadowToast.showedToast(NOT_LOADED));
    assertEquals(plain, activity.currentEpg.url);
    assertTrue(activity.currentEpg.programmes.isEmpty());
    // The broken download is removed, so a later start does not mistake it for today's cache.
    assertFalse(Arrays.asList(context.fileList()).contains(cacheName(today(), plain)));
  }

  // Job 34: Right shows the current and the next programme of the playing channel, then keeps the clock
  // and the progress.
  @Test
  public void rightKeyShowsCurrentAndNextProgramme() throws Exception {
    start(GUIDE);
    // The playing channel is the one at AppState.scrollPos.
    Channel playing = ChannelList.channels.get(AppState.scrollPos);
    key(KeyEvent.KEYCODE_DPAD_RIGHT);
    // The panel fades out at once here: Robolectric runs the 20 s animation without its delay.
    assertEquals(View.VISIBLE, activity.findViewById(R.id.epgInfo).getVisibility());
    List<TimedEntry> programmes = activity.currentEpg.getProgrammes(playing.displayName());
    TimedEntry now = activity.currentEpg.getCurrentProgramme(playing.displayName());
    // The index of the programme after the current one; the panel shows the fallback text when the
    // current programme is the last in the list.
    int next = programmes.indexOf(now) + 1;
    SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
    assertEquals(now.url, text(R.id.tvCurrentTitle));
    assertEquals(now.token, text(R.id.tvCurrentDesc));
    assertEquals(hhmm.format(now.start) + " ~ " + hhmm.format(now.end), text(R.id.tvCurrentTime));
    assertEquals(next < programmes.size() ? programmes.get(next).url : "No programme information",
        text(R.id.tvNextTitle));
    assertEquals(playing.name, text(R.id.tvEpgChannelName));
    ProgressBar progress = activity.findViewById(R.id.pbCurrent);
    // The progress bar counts seconds: a programme from 09:00 to 12:00 has a maximum of 10800.
    assertEquals((now.end.getTime() - now.start.getTime()) / 1000, progress.getMax());
    waitFor(() -> !text(R.id.tvEpgClock).isEmpty());
    assertEquals(hhmm.format(new Date()), text(R.id.tvEpgClock));
    // Allows 2 seconds, since the bar was updated a little before this read.
    assertEquals((System.currentTimeMillis() - now.start.getTime()) / 1000, progress.getProgress(), 2);
  }

  // Job 34: without data for the playing channel Right says so (or opens the guide when set so); while the
  // guide loads it says it is loading.
  @Test
  public void rightKeyWithoutProgrammeSaysWhy() throws Exception {
    String url = "http://epg.it999.ru/news-only.xml.gz";
    writeGzip(cacheName(today(), url), "<tv><channel id=\"n\"><display-name>Demo News</display-name></channel>"
        + programme("n", -1, 1, "Only News") + "</tv>");
    start(url);
    // The planted guide only has News, so Sport has no data.
    activity.playChannel(ChannelList.channels.indexOf(channel("Demo Sport")));
    ShadowToast.reset();
    key(KeyEvent.KEYCODE_DPAD_RIGHT);
    assertTrue(ShadowToast.showedToast("No guide data for this channel"));
    assertEquals(View.GONE, activity.findViewById(R.id.epgInfo).getVisibility());
    // Marked as still loading by hand, to reach the "loading" message without a real slow load.
    activity.currentEpg.isLoaded = false;
    key(KeyEvent.KEYCODE_DPAD_RIGHT);
    assertTrue(ShadowToast.showedToast("The TV guide is loading..."));
    activity.currentEpg.isLoaded = true;
    // With this flag, Right opens the full guide instead of only reporting the missing data.
    AppState.openEpgWhenMissing = true;
    key(KeyEvent.KEYCODE_DPAD_RIGHT);
    assertTrue(activity.epgVisible);
  }

  // Job 34: the guide (behind the licence check) lists the channels on the NTP-corrected clock and shows the
  // selected programme with a preview. Back closes it, or first scrolls back to the playing channel when the
  // selection is off it; OK on a row plays that channel and closes the guide.
  @Test
  public void guideShowsProgrammesAndPlaysPickedChannel() throws Exception {
    // The guide sits behind the licence check, so it only opens with authorized set.
    AppState.authorized = true;
    start(GUIDE);
    // A 1800 s clock correction: the guide's zone is the local offset minus it, e.g. UTC+3 (10800
    // s) gives 9000 s, +02:30.
    AppState.timeOffsetSeconds = 1800;
    openGuide();
    int offset = ZonedDateTime.now().getOffset().getTotalSeconds() - 1800;
    assertEquals(ZoneOffset.ofTotalSeconds(offset), activity.programGuide.timeZone);
    View guide = activity.findViewById(R.id.epgBrowser);
    // With the selection already on the playing channel, Back closes the guide at once.
    press(KeyEvent.KEYCODE_BACK);
    assertEquals(View.GONE, guide.getVisibility());
    int before = AppState.scrollPos;
    // Up on the player changes channel, which proves that the closed guide no longer takes the
    // keys.
    key(KeyEvent.KEYCODE_DPAD_UP);
    assertTrue(AppState.scrollPos != before);

    openGuide();
    int playing = AppState.scrollPos;
    // The channel after the playing one, wrapping to 0 after the last.
    int picked = (playing + 1) % ChannelList.channels.size();
    VerticalGridView grid = activity.programGuide.getProgramGuideGrid();
    grid.setSelectedPosition(picked);
    idle(3);
    TimedEntry now = activity.currentEpg.getCurrentProgramme(ChannelList.channels.get(picked).displayName());
    View details = activity.programGuide.getView();
    assertEquals(now.url, ((TextView) details.findViewById(R.id.programguide_detail_title)).getText().toString());
    assertEquals(now.token,
        ((TextView) details.findViewById(R.id.programguide_detail_description)).getText().toString());
    // The preview starts asynchronously, so the wait is for its player before Back is pressed.
    waitFor(() -> activity.programGuide.player != null);
    // The selection is off the playing channel, so this Back scrolls back to it and leaves the
    // guide open.
    press(KeyEvent.KEYCODE_BACK);
    idle(3);
    assertEquals(View.VISIBLE, guide.getVisibility());
    assertEquals(playing, grid.getSelectedPosition());
    // The D-pad moves the focus in the guide: a channel start may have left it on the hidden browser.
    grid.requestFocus();
    grid.setSelectedPosition(picked);
    idle(3);
    // OK on the picked row plays that channel and closes the guide.
    press(KeyEvent.KEYCODE_DPAD_CENTER);
    idle(3);
    assertEquals(picked, AppState.scrollPos);
    assertEquals(View.GONE, guide.getVisibility());
    // The thread that hands each guide update to the screen ends once it has.
    assertTrue(TestHost.poolsEnd(activity.programGuide::requestRefresh));
  }

  private void openGuide() throws InterruptedException {
    // Clicks the "TV guide" header through the same listener the browser uses, then waits until
    // the guide has the three favourite groups and its selection on the playing channel.
    for (int i = 0; i < activity.mainFragment.rowsAdapter.size(); i++) {
      ListRow row = (ListRow) activity.mainFragment.rowsAdapter.get(i);
      if (row.getHeaderItem().getName().equals("TV guide")) {
        new HeaderActionListener(activity.mainFragment).onHeaderClicked(null, row);
      }
    }
    waitFor(() -> activity.programGuide != null && activity.programGuide.epgData.groups.size() == 3
        && activity.programGuide.getProgramGuideGrid().getSelectedPosition() == AppState.scrollPos);
  }

  // Job 35: a radio playlist added by URL (without scheme) is named, kept and offered at once.
  @Test
  public void radioPlaylistAddedByUrlIsNamedAndKept() throws Exception {
    start(GUIDE);
    activity.onMenuItemClick(new RoboMenuItem(R.id.radioAddUrl));
    answer("radio.example:8080/stations.m3u");
    waitFor(() -> null != shown("Radio name"));
    answer("My radio");
    waitFor(() -> null != shown("Radio playlist added"));
    // The new playlist is the last entry of AppState.backups.
    JSONObject added = AppState.backups.getJSONObject(AppState.backups.length() - 1);
    assertEquals("My radio", added.getString("name"));
    assertEquals(STATIONS, added.getString("url"));
    // OK on the confirmation opens the new playlist at once; its three stations come from the stub
    // server, Jazz Lounge first.
    shown("Radio playlist added").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> activity.channelList != null && activity.channelList.getCount() == 3);
    assertEquals("Jazz Lounge", ((JSONObject) activity.channelList.getItemAtPosition(0)).getString("name"));
  }

  // Job 35: a radio playlist from a file picked on the storage, or sent from the phone, is kept under its
  // name; a file of another type is refused.
  @Test
  public void radioPlaylistAddedFromFileOrPhone() throws Exception {
    // The .pls file is copied into external storage, where the file browser starts.
    File pls = new File(Environment.getExternalStorageDirectory(), "stations.pls");
    pls.getParentFile().mkdirs();
    Files.copy(new File("stubs/data/radio/stations.pls").toPath(), pls.toPath());
    start(GUIDE);
    // The permission is granted after start, before the file browser lists the storage.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    activity.onMenuItemClick(new RoboMenuItem(R.id.radioAddFile));
    idle(1);
    // The first dialog chooses a location; its first item leads to the folder list, where
    // stations.pls is picked by name.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    ShadowAlertDialog folder = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    int pools = TestHost.idlePoolThreads();
    folder.clickOnItem(Arrays.asList(folder.getItems()).indexOf("stations.pls"));
    waitFor(() -> null != shown("Radio playlist added"));
    assertTrue(TestHost.idlePoolThreadsBackTo(pools));
    JSONObject added = AppState.backups.getJSONObject(AppState.backups.length() - 1);
    assertEquals("stations.pls", added.getString("name"));
    assertEquals("file://" + pls.getPath(), added.getString("url"));

    // The file type is checked from the extension when the file is picked, so the toast appears at
    // once.
    new PlaylistFileCallback(activity).onSelect(new File(pls.getParentFile(), "stations.txt").getPath());
    assertTrue(ShadowToast.showedToast("Wrong file type: txt"));

    // Adding from the phone shows the QR code panel; the phone's form post is then fed straight
    // into the web API.
    activity.onMenuItemClick(new RoboMenuItem(R.id.radioAddPhone));
    idle(5);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.qrCodeLayout).getVisibility());
    HashMap<String, Object> post = new HashMap<>();
    // The body is form-encoded: + for spaces, %3A and %2F for the colon and slashes of the
    // address.
    post.put("_POST", "type=radio&pl_name=Phone+radio&pl_url=http%3A%2F%2Fradio.example%3A8080%2Fstations.m3u");
    new AppApis(activity).submit_playlist(post);
    // The file playlist plus the phone one make two entries.
    waitFor(() -> AppState.backups.length() == 2);
    assertEquals("Phone radio", AppState.backups.getJSONObject(1).getString("name"));
  }

  // Jobs 35, 36: a playlist that cannot be read is not kept; a known address opens its stations; a station list
  // that cannot be loaded is reported.
  @Test
  public void unreadableRadioPlaylistIsRefusedAndKnownOneOpens() throws Exception {
    // A known radio playlist stored before start; re-adding its address must not add it twice.
    context.getSharedPreferences(context.getPackageName(), 0).edit()
        .putString("internet_radios", "[{\"name\":\"Known\",\"url\":\"" + STATIONS + "\"}]").commit();
    start(GUIDE);
    // Both an unreachable server and a missing file end in the "Cannot load the radio" dialog and
    // keep nothing.
    activity.addRadio("", "http://radio.example:8080/missing.m3u");
    waitFor(() -> null != shown("Cannot load the radio"));
    shown("Cannot load the radio").dismiss();
    activity.addRadio("Lost", "file:///nowhere/lost.m3u");
    waitFor(() -> null != shown("Cannot load the radio"));
    // A known address opens its three stations, and backups still holds only the stored entry.
    activity.addRadio("", STATIONS);
    waitFor(() -> activity.channelList != null && activity.channelList.getCount() == 3);
    assertEquals(1, AppState.backups.length());
    // Loading a station list that fails is reported by a toast rather than a dialog.
    activity.loadSource("Gone", "http://radio.example:8080/gone.m3u");
    waitFor(() -> ShadowToast.showedToast("Internet radio playlist not loaded"));
  }

  // Job 36: a radio card opens its station list; a station plays on its own player with the TV muted and
  // its stream title shown; media keys go round the stations; Back returns to TV.
  @Test
  public void stationPlaysWithStreamTitleAndKeysMoveAndBackReturnsToTv() throws Exception {
    AppState.authorized = true;
    context.getSharedPreferences(context.getPackageName(), 0).edit()
        .putString("internet_radios", "[{\"name\":\"My radio\",\"url\":\"" + STATIONS + "\"}]").commit();
    start(GUIDE);
    Channel card = channel("My radio");
    // Clicking the radio card opens its station list, headed by the playlist's name.
    activity.mainFragment.getOnItemViewClickedListener().onItemClicked(null, card, null, null);
    waitFor(() -> activity.channelList != null && activity.channelList.getCount() == 3);
    assertEquals("Station: My radio", text(R.id.radioStation));
    // Position 1 is Rock Hits; playing it mutes the TV player, whose volume drops to 0.
    activity.channelList.performItemClick(null, 1, 1);
    idle(1);
    assertEquals(0f, activity.player.getVolume(), 0);
    assertEquals("Channel: Rock Hits", text(R.id.radioChannel));
    // The track line comes from the stream's title and ends with the station's stream name.
    waitFor(() -> text(R.id.radioTrack).startsWith("Now playing: Track"));
    assertTrue(text(R.id.radioTrack).endsWith(" on rock"));

    String[] expected = {"classic", "jazz"};
    // From rock, Next goes to classic and then to jazz, and Previous returns to classic; each key
    // waits until the station is playing.
    for (String station : expected) {
      waitFor(() -> activity.radioStarted && activity.radioPlayer.isPlaying());
      key(KeyEvent.KEYCODE_MEDIA_NEXT);
      assertEquals("http://radio.example:8080/stream/" + station,
          activity.radioPlayer.getCurrentMediaItem().playbackProperties.uri.toString());
    }
    waitFor(() -> activity.radioStarted && activity.radioPlayer.isPlaying());
    key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    assertEquals("http://radio.example:8080/stream/classic",
        activity.radioPlayer.getCurrentMediaItem().playbackProperties.uri.toString());

    // Lets the player settle before Back, which stops the radio, leaves its player idle and
    // restores the TV volume to 1.
    idle(10);
    key(KeyEvent.KEYCODE_BACK);
    assertFalse(activity.radioStarted);
    assertEquals(Player.STATE_IDLE, activity.radioPlayer.getPlaybackState());
    assertEquals(1f, activity.player.getVolume(), 0);
  }
}
