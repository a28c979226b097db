package org.galletor.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.http.HttpResponseCache;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;

import app.core.ActivityCallbackStub;
import app.core.AppState;
import app.core.AppUtils;
import app.core.EpgManager;
import app.core.HeaderActionListener;
import app.core.NtpTimeSyncTask;
import app.core.ShutdownTimeoutTask;
import app.core.TimedEntry;
import app.server.WebServer;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;

/** Jobs 1-10: start, foreground cycle, shutdown, exit, NTP, sign-in, licence check, subscription, engine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.PlayServices.class, instrumentedPackages = "com.google.android.gms.common")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartJobsTest {
  /**
   * The application Robolectric creates for each test; setUp takes it so that prefs() and the
   * connectivity and service shadows all act on one context.
   */
  private Application app;

  /** An activity whose exit is recorded instead of ending the test JVM. */
  public static class ExitRecorder extends MainActivity {
    /**
     * Set by exitApp in place of the real exit, so the exit test can check that the exit header
     * reached it.
     */
    public boolean exited;

    /**
     * Replaces the exit with a flag, because the test JVM has to keep running after the exit path
     * has been taken.
     */
    @Override
    public void exitApp() {
      exited = true;
    }
  }

  @Before
  public void setUp() throws Exception {
    // TestHost has to be prepared before the application is read or any activity is built, since
    // the tests depend on the local services it sets up.
    TestHost.setUp();
    app = RuntimeEnvironment.getApplication();
    // Clears any account left by an earlier test, so every test starts signed out unless it sets
    // an account itself.
    GoogleSignIn.setTestAccount(null);
    // AppState is static and lives for the whole test JVM. Each field a test relies on is
    // therefore reset here, or one test's sign-in, playlist or time shift would carry into the
    // next.
    AppState.authorized = false;
    AppState.playlistName = "";
    AppState.channelName = "";
    AppState.authMessage = "";
    AppState.loadPlaylistPending = false;
    AppState.channelsLoaded = false;
    AppState.restoreRequested = false;
    AppState.backgroundMode = false;
    AppState.playServicesStatus = "";
    AppState.timeOffsetSeconds = 0;
    // The preference is written with commit rather than apply, so it is already stored when the
    // activity reads it during create.
    prefs().edit().putBoolean("first_run", false).commit();
  }

  @After
  public void tearDown() {
    // Nothing may end the test JVM two minutes later.
    AppUtils.stopTicker();
    // Done again after the test as well as in setUp, because several tests install an account
    // partway through.
    GoogleSignIn.setTestAccount(null);
  }

  private SharedPreferences prefs() {
    // Opens the same preference file the app reads: it is named after the package and opened in
    // mode 0, which is private.
    return app.getSharedPreferences(app.getPackageName(), 0);
  }

  /**
   * Polls for at most 20 seconds of wall time. Each pass moves the paused main looper 50 ms
   * forward and then sleeps 20 ms, so background threads can finish and post their results. At
   * roughly 20 ms a pass, this allows about a thousand passes before the "timed out" assertion
   * fails the test.
   */
  private static void idleUntil(BooleanSupplier done) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(20);
    }
    // Once the condition holds, one last idle runs anything still queued for the current time, so
    // callbacks posted in that final step have run before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static boolean logged(String text) {
    // A plain substring search of the whole buffer, so callers clear the buffer first when only
    // new lines should count.
    return AppUtils.logBuffer.contains(text);
  }

  /** Starts the main screen and waits until the engine check and the channel list load are done. */
  private <T extends MainActivity> T start(Class<T> type) throws InterruptedException {
    // The buffer is cleared so that later logged() checks see only what this start wrote.
    AppUtils.logBuffer = "";
    // setup() runs create, start and resume in order, as the system would on launch.
    T activity = Robolectric.buildActivity(type).setup().get();
    // The wait ends only when all three hold: the channel list is loaded, no playlist load is
    // pending, and the engine check has left the "searching" state. Until then, later assertions
    // could see half-finished state.
    idleUntil(() -> AppState.channelsLoaded && !AppState.loadPlaylistPending
        && !AppState.aceStatus.equals("searching"));
    return activity;
  }

  private static AlertDialog shownDialog() {
    // Returns whatever dialog was shown last, so callers use it right after the step that opened
    // it.
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private static GoogleSignInAccount account() {
    // The second argument is later seen in AppState.playlistName and the first in
    // AppState.channelName, so the sign-in tests compare against "id-token-1" and "1234".
    return GoogleSignInAccount.zab("1234", "id-token-1", "user@mail.example", "User Name", "User", "Name",
        null, Long.MAX_VALUE / 1000, "obf", Collections.emptySet());
  }

  /** The labels of the browser's row whose header is the given text. */
  private static String rowItems(MainActivity activity, int header) {
    // The browser's top-level adapter holds one ListRow per header, and each row has its own item
    // adapter.
    ArrayObjectAdapter rows = (ArrayObjectAdapter) activity.mainFragment.getAdapter();
    for (int i = 0; i < rows.size(); i++) {
      ListRow row = (ListRow) rows.get(i);
      // Header names are compared with the resolved string resource, so the lookup follows the
      // app's current language.
      if (row.getHeaderItem().getName().equals(activity.getString(header))) {
        // Returns the list's text form, for example "[Login, Exit]", so callers can search it with
        // contains.
        return String.valueOf(((ArrayObjectAdapter) row.getAdapter()).unmodifiableList());
      }
    }
    // Returns null when no row has that header. Callers that might run before the row exists wrap
    // the call in String.valueOf.
    return null;
  }

  // Job 1: cold start.

  @Test
  public void coldStartRunsTheProcessPartsAndShowsThePlaylistSelector() throws Exception {
    MainActivity activity = start(MainActivity.class);

    // The marker is written by the preference migration. Its presence shows the migration ran on
    // this first start.
    assertEquals("15", prefs().getString("last_upgrade", ""));
    // The migration seeds the stored playlist list with the demo playlist.
    assertTrue(prefs().getString("pl_data", "").contains("demo.m3u"));
    assertEquals("127.0.0.1", AppState.deviceIp);
    assertNotNull(HttpResponseCache.getInstalled());
    assertSame(MainActivity.cookieManager, CookieHandler.getDefault());
    assertTrue(activity.serviceBound);
    assertSame(activity, activity.screenOffService.activity);
    // The web server is set up on the device address; one process keeps one running.
    assertEquals("127.0.0.1:8000", WebServer.hostName + ":" + WebServer.port);
    HttpURLConnection web = (HttpURLConnection) new URL("http://127.0.0.1:8000/").openConnection();
    // Any positive HTTP status shows the server is answering on that address; the test does not
    // depend on which page it returns.
    assertTrue(web.getResponseCode() > 0);
    // No playlist chosen yet: the selector shows the demo playlist, "Restore" and "Add".
    ListView list = shownDialog().findViewById(R.id.listSelector);
    // The three entries are the demo playlist, "Restore" and "Add".
    assertEquals(3, list.getAdapter().getCount());
    assertEquals(activity.getString(R.string.toast_add_playlist_to_continue), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void coldStartWithoutNetworkClosesTheAppAndMigratesPreferencesOnce() {
    // With the marker already stored, a start must skip the migration. The missing pl_data checked
    // below shows that it did.
    prefs().edit().putString("last_upgrade", "15").commit();
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network, the activity finishes during create. For this reason the activity is
    // only created, not run through setup.
    shadowOf(connectivity).setActiveNetworkInfo(null);

    MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

    assertEquals(activity.getString(R.string.toast_no_network), ShadowToast.getTextOfLatestToast());
    assertTrue(activity.isFinishing());
    // The marker was there: no migration wrote the settings.
    assertFalse(prefs().contains("pl_data"));
  }

  // Job 2: the main screen's start, resume, pause and stop.

  @Test
  public void foregroundCycleLoadsAndSavesSettingsAndRunsTheWatchdogOnlyInFront() throws Exception {
    // The stored values should show up in AppState after start: stall_timeout becomes
    // connectTimeoutMs and transport_cache becomes bufferKb.
    prefs().edit().putInt("stall_timeout", 7000).putInt("transport_cache", 300).commit();
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    assertEquals(7000, AppState.connectTimeoutMs);
    assertEquals(300, AppState.bufferKb);
    // The stall watchdog is scheduled on resume and is still pending.
    assertFalse(activity.stallCheckCallbacks.future.isDone());
    assertTrue(AppState.keepScreenOn);
    idleUntil(() -> !AppState.loadPlaylistPending && !AppState.aceStatus.equals("searching"));

    // The value is changed only in memory, so finding 512 in the preferences after pause proves
    // that pause writes the setting back.
    AppState.bufferKb = 512;
    controller.pause();
    assertEquals(512, prefs().getInt("transport_cache", 0));
    assertTrue(activity.stallCheckCallbacks.future.isCancelled());
    assertFalse(AppState.keepScreenOn);

    controller.stop();
    assertTrue(MainActivity.ToastVisibility.toastPending);
    // On stop the shutdown ticker is armed for about 120 s. The lower bound of 110000 allows for
    // up to 10 s passing between arming it and reading the delay.
    long delay = AppUtils.ticker.future.getDelay(TimeUnit.MILLISECONDS);
    assertTrue(delay > 110000 && delay <= 120000);

    controller.restart().resume();
    // Coming back to the front cancels the pending shutdown.
    assertTrue(AppUtils.ticker.future.isCancelled());
    assertTrue(AppState.keepScreenOn);

    // In background mode leaving the screen arms no shutdown.
    AppState.backgroundMode = true;
    controller.pause().stop();
    // The future is still the one cancelled on resume, which shows that this stop scheduled no new
    // shutdown.
    assertTrue(AppUtils.ticker.future.isCancelled());
  }

  @Test
  public void watchdogTickShowsTheLogWhileTheDebugPanelIsOpen() throws Exception {
    MainActivity activity = start(MainActivity.class);
    // The watchdog writes the log to the debug view only while that panel is visible.
    activity.findViewById(R.id.debugInfo).setVisibility(View.VISIBLE);

    // The task is run by hand, so the test does not wait for its schedule.
    activity.stallCheckTask.run();

    assertEquals(AppUtils.logBuffer, ((TextView) activity.findViewById(R.id.tvDebug)).getText().toString());
    // After a tick the watchdog schedules a recheck, which is still pending here.
    assertFalse(activity.stallRecheckScheduler.future.isDone());
  }

  // Job 3: automatic shutdown.

  @Test
  public void shutdownTimerIsArmedOnLeavingAndOnlyExitsWhileNoScreenIsInFront() {
    // Arms the shutdown on its own, with no activity involved.
    AppUtils.restartTicker();
    long delay = AppUtils.ticker.future.getDelay(TimeUnit.MILLISECONDS);
    assertTrue(delay > 110000 && delay <= 120000);
    // Exactly one task is waiting in the ticker's executor after arming.
    assertEquals(1, AppUtils.ticker.executor.getQueue().size());

    AppUtils.stopTicker();
    assertTrue(AppUtils.ticker.future.isCancelled());
    assertTrue(AppState.keepScreenOn);
    // With a screen in front, the timeout does nothing.
    AppUtils.logBuffer = "";
    ShutdownTimeoutTask.instance.run();
    assertFalse(logged("shutting down"));
  }

  @Test
  public void screenOffClosesTheAppThroughScreenOffService() throws Exception {
    MainActivity activity = start(MainActivity.class);
    // The service's effect is judged by running and screenOffExit, so both start from known
    // values.
    AppState.running = true;
    AppState.screenOffExit = false;
    // Clears earlier starts so that the next started service is the one sent in answer to the
    // broadcast.
    shadowOf(app).clearStartedServices();

    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    shadowOf(Looper.getMainLooper()).idle();
    Intent on = shadowOf(app).getNextStartedService();
    // The default passed here is true, so reading false proves the screen-on broadcast put an
    // explicit false into the intent.
    assertFalse(on.getBooleanExtra("screen_state", true));
    // The shadow records service starts but does not deliver them, so the intent is handed to the
    // bound service by hand.
    activity.screenOffService.onStartCommand(on, 0, 1);
    // A start without the extra counts as screen on too.
    activity.screenOffService.onStartCommand(new Intent(app, ScreenOffService.class), 0, 2);
    assertFalse(activity.isFinishing());
    assertTrue(logged("Screen on"));

    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    shadowOf(Looper.getMainLooper()).idle();
    Intent off = shadowOf(app).getNextStartedService();
    assertTrue(off.getBooleanExtra("screen_state", false));
    // Returning START_REDELIVER_INTENT asks the system to deliver the same intent again if the
    // service is restarted.
    assertEquals(Service.START_REDELIVER_INTENT, activity.screenOffService.onStartCommand(off, 0, 3));
    assertTrue(activity.isFinishing());
    // A screen-off intent finishes the main screen, records that the exit came from the screen
    // going off, and clears running.
    assertTrue(AppState.screenOffExit);
    assertFalse(AppState.running);
  }

  // Job 4: exit, restart, update result.

  @Test
  public void exitHeaderSavesSettingsAndExits() throws Exception {
    // Uses the recording subclass, so that the exit path can run to the end without ending the
    // JVM.
    ExitRecorder activity = start(ExitRecorder.class);
    // Changed after start, so that finding 640 later proves the exit path saved the settings.
    AppState.bufferKb = 640;
    ArrayObjectAdapter rows = (ArrayObjectAdapter) activity.mainFragment.getAdapter();
    // The exit header is expected to be the last row of the browser.
    ListRow exit = (ListRow) rows.get(rows.size() - 1);
    assertEquals(activity.getString(R.string.bf_header_exit), exit.getHeaderItem().getName());

    // A header click needs no view, so the listener is called directly with null.
    new HeaderActionListener(activity.mainFragment).onHeaderClicked(null, exit);

    assertTrue(AppState.exiting);
    assertTrue(activity.exited);
    assertEquals(640, prefs().getInt("transport_cache", 0));
  }

  @Test
  public void updateResultRestartsOnSuccessAndTellsOfAFailure() throws Exception {
    MainActivity activity = start(MainActivity.class);
    ShadowActivity shadow = shadowOf(activity);

    // 10009 is the request code the update result arrives under. A cancelled result only shows a
    // toast and leaves the screen open.
    activity.onActivityResult(10009, Activity.RESULT_CANCELED, null);
    assertEquals("Application update failed, please try manual update", ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());

    activity.onActivityResult(10009, Activity.RESULT_OK, null);
    assertEquals("Application successfully updated and will be restarted now", ShadowToast.getTextOfLatestToast());
    // A successful update starts the main screen again as a new activity.
    Intent restart = shadow.getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    // MainActivity is singleTask: only a cleared task gets a new instance instead of this one.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    // The old instance finishes once the new start has been requested.
    assertTrue(activity.isFinishing());
  }

  // Job 5: NTP time sync.

  @Test
  public void ntpSyncThroughTheStandInSetsTheShiftTheGuideClockUses() throws Exception {
    MainActivity activity = start(MainActivity.class);
    // Waits for the sync that start runs to report either way, so that it cannot overwrite the
    // values set below.
    idleUntil(() -> logged("TimeShift") || logged("Error requesting NTP time"));
    // A value the sync would never produce here, so a later 0 proves this run of the task wrote
    // the shift.
    AppState.timeOffsetSeconds = 12345;

    // Run on the calling thread, so the shift is set by the time the next line reads it.
    new NtpTimeSyncTask(new ActivityCallbackStub(activity), TimeZone.getDefault()).run();

    // The stand-in keeps this machine's time: the measured shift is 0, and the guide keeps the local zone.
    assertEquals(0, AppState.timeOffsetSeconds);
    assertTrue(logged("TimeShift: 0"));
    // Supplies a loaded guide directly, so opening the guide needs no download.
    activity.currentEpg = guideData(activity);
    activity.toggleEpg(true);
    assertEquals(ZoneId.systemDefault(), activity.programGuide.timeZone);

    // A clock 10 minutes behind the server moves the guide's zone by the shift.
    activity.toggleEpg(false);
    // Clearing the guide makes the next toggle build a new one, which reads the new shift.
    activity.programGuide = null;
    AppState.timeOffsetSeconds = 600;
    activity.toggleEpg(true);
    int local = ZonedDateTime.now().getOffset().getTotalSeconds();
    // The guide's zone is the local offset minus the shift. For example, at UTC+3 a shift of 600 s
    // gives 10800 − 600 = 10200 s, which is +02:50.
    assertEquals(ZoneOffset.ofTotalSeconds(local - 600), activity.programGuide.timeZone);
  }

  private static EpgManager guideData(MainActivity activity) {
    // The address is stored but never fetched, because isLoaded is set below.
    EpgManager epg = new EpgManager(activity, "http://epg.it999.ru/epg2.xml.gz");
    TimedEntry programme = new TimedEntry();
    programme.title = "news";
    programme.url = "News";
    // The programme runs from ten minutes ago to ten minutes from now, so one programme is always
    // current when the guide opens.
    programme.start = new Timestamp(System.currentTimeMillis() - 600000);
    programme.end = new Timestamp(System.currentTimeMillis() + 600000);
    epg.programmes.add(programme);
    // Marks the data as already loaded, so the guide shows this one programme as it is.
    epg.isLoaded = true;
    return epg;
  }

  // Jobs 6 and 8: Google sign-in.

  @Test
  public void silentSignInWithNobodySignedInStillLoadsTheChannelList() throws Exception {
    MainActivity activity = start(MainActivity.class);

    // With nobody signed in, the silent sign-in at start ends in the sign-in prompt while the
    // channel list still loads.
    assertTrue(ShadowToast.showedToast(activity.getString(R.string.dialog_message_sign_in)));
    assertEquals("", AppState.playlistName);
    assertTrue(AppState.channelsLoaded);
    // Fetching a fresh token asks the user to sign in.
    activity.fetchGoogleToken(() -> AppState.playlistName = "ran");
    idleUntil(() -> activity.getString(R.string.toast_sign_in_reminder).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("", AppState.playlistName);
  }

  @Test
  public void withoutPlayServicesSignInIsNeitherTriedNorOffered() throws Exception {
    prefs().edit().putStringSet("favorites", Collections.singleton("_news")).commit();
    MainActivity activity = start(MainActivity.class);
    // Set after start, so start itself ran with services available and only the calls below see
    // them failing.
    AppState.playServicesAvailable = false;
    AppState.playServicesStatus = "failed";
    activity.playlistDialogShown = false;

    activity.fetchGoogleToken(() -> AppState.playlistName = "ran");
    // The token fetch only shows this message; it does not try to sign in.
    assertEquals("Google Play Services not available, please fix it!", ShadowToast.getTextOfLatestToast());
    activity.startSignIn();
    assertEquals(activity.getString(R.string.toast_play_services_failed), ShadowToast.getTextOfLatestToast());
    // No sign-in activity was launched.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void restoreFromTheSelectorSignsInInteractivelyAndAFailedSignInClearsTheAccount() throws Exception {
    MainActivity activity = start(MainActivity.class);
    // A value that a failed sign-in must clear, so the later empty string shows the clearing
    // happened.
    AppState.channelName = "stale";
    ListView list = shownDialog().findViewById(R.id.listSelector);
    // Position 1 of the selector is the restore entry. The assertion below ties that position to
    // the entry's name in AppState.channels.
    int restore = 1;
    assertEquals(activity.getString(R.string.playlist_restore),
        AppState.channels.getJSONObject(restore).getString("name"));

    list.performItemClick(null, restore, restore);

    assertTrue(AppState.restoreRequested);
    // 10001 is the request code of the interactive sign-in.
    ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(10001, signIn.requestCode);
    // A cancelled result makes the sign-in fail: the channel name is cleared and the error is
    // logged with its exception type.
    shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
    assertEquals("", AppState.channelName);
    assertTrue(logged("Sign in failed: com.google.android.gms.common.api.ApiException"));
  }

  @Test
  public void signInButtonWithAnAccountOnTheDeviceSignsIn() throws Exception {
    prefs().edit().putStringSet("favorites", Collections.singleton("_news")).commit();
    MainActivity activity = start(MainActivity.class);
    // While signed out, the settings row offers the login item.
    String settings = rowItems(activity, R.string.bf_header_settings);
    assertTrue(settings.contains(activity.getString(R.string.bf_item_login)));
    // The account is installed before the click, so the sign-in that follows succeeds.
    GoogleSignIn.setTestAccount(account());

    // The browser's item listener is an inner class, so it is created on the fragment and called
    // with the item's label only.
    activity.mainFragment.new ItemClickedListener().onItemClicked(null, activity.getString(R.string.bf_item_login), null, null);
    ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(10001, signIn.requestCode);
    // An OK result carrying an empty intent finishes the sign-in. The token then appears in
    // playlistName.
    shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());

    assertEquals("id-token-1", AppState.playlistName);
    // The settings row is rebuilt later to offer subscribing. String.valueOf keeps the wait from
    // failing on null while the row does not exist yet.
    idleUntil(() -> String.valueOf(rowItems(activity, R.string.bf_header_settings))
        .contains(activity.getString(R.string.bf_item_subscribe)));
  }

  // Jobs 7 and 9: the licence check and the subscription screen.

  @Test
  public void licenceCheckOfASignedInUserIsRefused() throws Exception {
    GoogleSignIn.setTestAccount(account());
    // A stored expiry far in the future and a preset authorized flag are both overridden by the
    // backend's answer, as the assertions below show.
    prefs().edit().putStringSet("favorites", Collections.singleton("_news"))
        .putString("expiry_date", "2099-12-31").commit();
    AppState.authorized = true;

    MainActivity activity = start(MainActivity.class);
    // The backend check at start ends by logging either a status or an error; the test waits for
    // either one.
    idleUntil(() -> logged("Backend auth status") || logged("Auth error"));

    assertEquals("id-token-1", AppState.playlistName);
    assertEquals("1234", AppState.channelName);
    assertEquals("User Name", AppState.displayName);
    // The backend refused the licence, so the preset flag is cleared.
    assertFalse(AppState.authorized);
    assertTrue(ShadowToast.showedToast(activity.getString(R.string.toast_not_subscribed)));
    assertTrue(rowItems(activity, R.string.bf_header_settings).contains(activity.getString(R.string.bf_item_subscribe)));
  }

  @Test
  public void statusToastFollowsSignInAndSubscriptionState() throws Exception {
    prefs().edit().putStringSet("favorites", Collections.singleton("_news")).commit();
    MainActivity activity = start(MainActivity.class);
    assertTrue(rowItems(activity, R.string.bf_header_settings).contains(activity.getString(R.string.bf_item_login)));
    // Lets the status toasts show. The last check in this test shows that nothing is told while
    // this flag is set.
    activity.playlistDialogShown = false;

    // With no token stored, the toast asks the user to sign in.
    activity.showStatusToast();
    assertEquals(activity.getString(R.string.toast_sign_in_reminder), ShadowToast.getTextOfLatestToast());
    AppState.playlistName = "token";
    AppState.channelName = "id";
    // With a token and an id but no licence, the toast says the user is not subscribed.
    activity.showStatusToast();
    assertEquals(activity.getString(R.string.toast_not_subscribed), ShadowToast.getTextOfLatestToast());

    // Only a test sets the flag: the texts of an active subscription.
    AppState.authorized = true;
    // Counts the idle pool threads before the toasts shown from the background, so their cleanup
    // can be checked afterwards.
    int pools = TestHost.idlePoolThreads();
    // The same call gives different texts for pendingCount 30, 7 and 2: the first reports an
    // active subscription, the other two report the days left.
    AppState.pendingCount = 30;
    assertEquals(activity.getString(R.string.toast_subscription_active), toastAfterStatus(activity));
    AppState.pendingCount = 7;
    assertEquals(activity.getString(R.string.toast_days_left, 7), toastAfterStatus(activity));
    AppState.pendingCount = 2;
    assertEquals(activity.getString(R.string.toast_days_left, 2), toastAfterStatus(activity));
    // The toasts from the background leave no pool thread behind.
    assertTrue(TestHost.idlePoolThreadsBackTo(pools));
    // With this message set, an authorized user gets no status toast at all.
    AppState.authMessage = "Beta version";
    // Resetting the count makes a count of 0 mean that the call below showed nothing.
    ShadowToast.reset();
    activity.showStatusToast();
    assertEquals(0, ShadowToast.shownToastCount());
    // Nothing is told while only the playlist selector shows.
    AppState.authorized = false;
    activity.playlistDialogShown = true;
    activity.showStatusToast();
    assertEquals(0, ShadowToast.shownToastCount());
  }

  /** The toast shown from the background by showStatusToast. */
  private static String toastAfterStatus(MainActivity activity) throws InterruptedException {
    // Resets the count so the wait below ends only when this call's own toast appears.
    ShadowToast.reset();
    activity.showStatusToast();
    idleUntil(() -> ShadowToast.shownToastCount() > 0);
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void subscribeShowsTheCheckAddressAsQrAndChecksAgainOnReturn() throws Exception {
    GoogleSignIn.setTestAccount(account());
    MainActivity activity = start(MainActivity.class);
    // Lets the backend check from start finish first, so its log lines cannot be taken for those
    // of the recheck below.
    idleUntil(() -> logged("Backend auth status") || logged("Auth error"));

    activity.mainFragment.new ItemClickedListener().onItemClicked(null, activity.getString(R.string.bf_item_subscribe), null, null);
    // The subscription screen is started from the background, so the test waits until a start for
    // result has been recorded.
    idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    ShadowActivity.IntentForResult subscribe = shadowOf(activity).getNextStartedActivityForResult();
    // 10005 is the request code for the subscription screen.
    assertEquals(10005, subscribe.requestCode);
    // Builds the screen from the very intent that was sent, so it sees the same extras the app
    // passed.
    SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class, subscribe.intent).setup().get();
    String check = decodeQr(((ImageView) screen.findViewById(R.id.qrcodeView)));
    // The QR code holds the check address with the signed-in account's token as its query value.
    assertEquals("https://subscription.example/api/check?token=id-token-1", check);
    // Fetching that address returns a page that reports the subscription as not active.
    try (java.io.InputStream page = new URL(check).openStream()) {
      assertTrue(new String(page.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("Not active"));
    }

    // Cleared so that the log lines checked below can only come from the recheck.
    AppUtils.logBuffer = "";
    // Coming back from the subscription screen, even with a cancelled result, starts a new backend
    // check.
    shadowOf(activity).receiveResult(subscribe.intent, Activity.RESULT_CANCELED, null);
    idleUntil(() -> logged("Backend auth status") || logged("Auth error"));
    assertTrue(logged("Requesting backend auth..."));
    assertFalse(AppState.authorized);
  }

  private static String decodeQr(ImageView view) throws Exception {
    Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
    // One ARGB int per pixel. For example, a 300×300 code needs 90000 ints.
    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    // The stride equals the width, so the rows are packed one after another with no gaps.
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
    // The hybrid binarizer turns the pixels into black and white for the reader. Decoding throws
    // if no code can be found.
    return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
  }

  @Test
  public void subscribingWhileNotSignedInAsksToSignIn() throws Exception {
    MainActivity activity = start(MainActivity.class);

    // Opening this playlist address while signed out brings up the subscription-required dialog.
    activity.openPlaylist("acestream://*", false);
    AlertDialog required = shownDialog();
    assertEquals(activity.getString(R.string.dialog_title_subscription_required),
        shadowOf(required).getTitle().toString());
    // Confirming leads to the sign-in reminder rather than starting any activity.
    required.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    idleUntil(() -> activity.getString(R.string.toast_sign_in_reminder).equals(ShadowToast.getTextOfLatestToast()));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  // Job 10: find the AceStream engine.

  @Test
  public void engineCheckFindsTheEngineAtItsConfiguredAddress() throws Exception {
    start(MainActivity.class);

    assertEquals("ok", AppState.aceStatus);
    assertEquals("127.0.0.1", AppState.engineHost);
    assertEquals("6878", AppState.enginePort);
    assertTrue(logged("AceStream engine found at 127.0.0.1:6878"));
  }

  @Test
  public void withNoEngineAtTheAddressTheLanScanSearchesLoopbackOnly() throws Exception {
    // Nothing answers on this port. The direct check fails, the network scan that follows fails
    // too, and the configured port is kept.
    prefs().edit().putString("acestream_port", "6879").commit();
    start(MainActivity.class);
    idleUntil(() -> AppState.aceStatus.equals("failed"));
    assertTrue(logged("AceStream engine not found at 127.0.0.1:6879"));
    assertTrue(logged("Starting AceStream search in local network..."));
    assertTrue(logged("Ace stream engine not found in local network"));
    assertEquals("6879", AppState.enginePort);
  }

  @Test
  public void engineStatusIsOkOnlyForAVersionWithoutError() throws Exception {
    // Only constructed, with no lifecycle run. checkEngineStatus needs nothing but its JSON
    // argument.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();

    // The status is "ok" only when error is null and the version is a non-empty string.
    assertEquals("ok", activity.checkEngineStatus(new JSONObject("{\"error\":null,\"result\":{\"version\":\"3.1\"}}")));
    assertEquals("searching", activity.checkEngineStatus(new JSONObject("{\"error\":\"busy\",\"result\":{\"version\":\"3.1\"}}")));
    assertEquals("searching", activity.checkEngineStatus(new JSONObject("{\"error\":null,\"result\":{\"version\":\"\"}}")));
    // A missing response is treated like a busy engine: the status stays "searching".
    assertEquals("searching", activity.checkEngineStatus(null));
    // A result without the expected keys fails while being read. The status then becomes an error
    // text beginning with this prefix.
    assertTrue(activity.checkEngineStatus(new JSONObject("{\"result\":{}}")).startsWith("Acestream Engine check error"));
  }
}
