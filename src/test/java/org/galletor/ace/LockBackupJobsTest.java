/*
 * Robolectric tests that drive MainActivity on a landscape television configuration through the
 * unlock password, channel and category locks, the password reset, backups and shares, checking
 * results through dialogs, toasts, SharedPreferences and the static AppState. Each test first
 * calls start, which seeds preferences and resets static state, builds the activity, feeds it a
 * sign-in result and waits for the two-channel reload. The idle and await helpers advance the main
 * looper while real time passes, so background work can post its results. The dialog, enter,
 * select, menu and toast helpers act on whatever is in front at that moment. Backup and share
 * tests call authorize after start. tearDown then destroys the activity and stops the ticker,
 * because AppState, ChannelList and the ticker are static and outlive a single test.
 */
package org.galletor.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.RowPresenter;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import app.core.AppState;
import app.core.BackupImportListener;
import app.core.Channel;
import app.core.ChannelList;
import app.core.EpgLoader;
import app.core.ParentResetTask;
import webserver.AppApis;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Jobs 43-48: the unlock password, channel and category locks, the password reset, backups and shares. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class LockBackupJobsTest {
  private static final String DEMO = "https://demo.example/api/playlist/demo.m3u";
  /**
   * The NEWS and SPORT keys are the playlist's hashKey followed by suffixes, and they must equal
   * the favTag of the loaded channels. channel() and the favorites set in start both depend on
   * that match.
   */
  private static final String NEWS = EpgLoader.hashKey(DEMO) + "_News_Demo_News";
  private static final String SPORT = EpgLoader.hashKey(DEMO) + "_Sport_Demo_Sport";
  /**
   * activity and controller stay null until start runs, which is why tearDown checks controller
   * before destroying it.
   */
  private MainActivity activity;
  private org.robolectric.android.controller.ActivityController<MainActivity> controller;
  /**
   * This is the app's package-named preferences file. start seeds it, and the tests read it back
   * to check what was persisted.
   */
  private SharedPreferences prefs;

  @After
  public void tearDown() {
    // Leaving the screen ends its loads and row updates before the next test; nothing may end the JVM later.
    if (controller != null) controller.pause().stop().destroy();
    // The ticker is stopped by a static call that does not depend on the controller, so it runs
    // even when start never built an activity.
    app.core.AppUtils.stopTicker();
  }

  /** Starts the app with the demo playlist's News and Sport channels selected, signed in as a new user. */
  private void start(String password, int attempts, boolean signIn) throws Exception {
    TestHost.setUp();
    // These statics persist across tests in the same JVM, so they are reset by hand. Setting
    // channels to null lets the await below tell when the new reload has finished.
    AppState.unlocked = false;
    AppState.authorized = false;
    AppState.loadPlaylistPending = false;
    AppState.playlistName = "";
    MainActivity.ToastVisibility.toastPending = false;
    ChannelList.channels = null;
    Context app = RuntimeEnvironment.getApplication();
    prefs = app.getSharedPreferences(app.getPackageName(), 0);
    // commit writes the values synchronously, so they are stored before setup makes the activity
    // read them. The attempts count lets a test start part-way towards the lock-out.
    prefs.edit().putBoolean("first_run", false).putString("pl_default", DEMO)
        .putStringSet("favorites", new HashSet<>(Arrays.asList(NEWS, SPORT)))
        .putString("parent_pwd", password).putInt("unlock_attempts", attempts).commit();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    if (signIn) {
      // nanoTime makes the user, token and e-mail unique for each test, so every signed-in run
      // looks like a new account.
      String user = "user-" + System.nanoTime();
      activity.onSignInResult(GoogleSignInAccount.zab(user, "token-" + user, user + "@example.com", "A", "A", "B",
          null, Long.MAX_VALUE / 2000, user, new HashSet<>()));
    } else {
      // A null result leaves the app signed out, and with no account token the tests see no Reset
      // button and refused backups.
      activity.onSignInResult(null);
    }
    // The backend's answer (a refusal) shows the account status, then reloads the channels.
    await(() -> ChannelList.channels != null && ChannelList.channels.size() == 2 && !AppState.loadPlaylistPending
        && ShadowToast.showedToast("Channels loaded") && ShadowToast.showedToast(STATUS));
  }

  /**
   * Each step advances the main looper by 20 ms of virtual time and then sleeps 10 ms of real
   * time, so background threads can post their results. The do-while always runs at least once,
   * even when ms is 0. An interrupt ends the wait early without failing the test.
   */
  private static void idle(long ms) {
    long end = System.currentTimeMillis() + ms;
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        return;
      }
    } while (System.currentTimeMillis() < end);
  }

  /** Runs the app until the condition holds (at most 60 s). */
  private static void await(BooleanSupplier condition) {
    // The condition is checked once more after the loop, so the assertion reports the final state.
    // A condition that never holds fails with "timed out" after about 60000 ms of wall time.
    long end = System.currentTimeMillis() + 60000;
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
      idle(50);
    }
    assertTrue("timed out", condition.getAsBoolean());
  }

  private static Dialog dialog() {
    // Dialogs are scanned from newest to oldest and the first one still showing is returned. A
    // null result means every dialog has closed, which is what the assertNull(dialog()) checks
    // rely on.
    for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
      if (ShadowDialog.getShownDialogs().get(i).isShowing()) return ShadowDialog.getShownDialogs().get(i);
    }
    return null;
  }

  private static String title(Dialog dialog) {
    // The cast works only for AlertDialog instances. Any other dialog type throws
    // ClassCastException.
    return String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
  }

  /** Types a D-pad pattern (U, D, L, R) or B (Back) into the password dialog in front. */
  private static void enter(String pattern) {
    for (char c : pattern.toCharArray()) {
      // The front dialog is looked up again for every key, because one dialog can replace another
      // part-way through a pattern: after six keys, "Set unlock password" gives way to "Enter the
      // password again". Any character other than U, D, L or R sends Back.
      Dialog dialog = dialog();
      int code = c == 'U' ? KeyEvent.KEYCODE_DPAD_UP : c == 'D' ? KeyEvent.KEYCODE_DPAD_DOWN
          : c == 'L' ? KeyEvent.KEYCODE_DPAD_LEFT : c == 'R' ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_BACK;
      // A full press is a down event followed by an up event. If no dialog is showing, this call
      // throws NullPointerException.
      dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }
    // This pause after the pattern lets the resulting toast and any follow-up dialog appear before
    // the caller checks them.
    idle(100);
  }

  private static final String STATUS = "Google Play services are not available";

  /** The latest toast, leaving out those of the account status and the channel reloads that come at any time. */
  private static String toast() {
    java.util.List<android.widget.Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
    for (int i = shown.size() - 1; i >= 0; i--) {
      // The toast text is read from the shadow's private "text" field by reflection. The list is
      // walked newest first, and null is returned when only the filtered toasts were shown.
      String text = org.robolectric.util.ReflectionHelpers.getField(shadowOf(shown.get(i)), "text");
      if (!text.equals(STATUS) && !text.equals("Channels loaded")) return text;
    }
    return null;
  }

  /** Shows the browser and selects the card or button showing item (a Channel or a button label). */
  private View select(Object item) {
    activity.showBrowsingLayout(true, null);
    // The pause gives the browse rows time to fill before they are searched. Items are matched
    // with equals, so a Channel or a button label String can be passed.
    idle(400);
    ObjectAdapter rows = activity.mainFragment.getAdapter();
    for (int r = 0; r < rows.size(); r++) {
      ObjectAdapter items = ((ListRow) rows.get(r)).getAdapter();
      for (int p = 0; p < items.size(); p++) {
        if (items.get(p).equals(item)) {
          int row = r;
          int position = p;
          // The selection request is repeated until the selected row's holder reports the wanted
          // item. The matching item view is returned so the caller can click or long-click it. An
          // item that is not in any row fails with an AssertionError.
          await(() -> {
            activity.mainFragment.setSelectedPosition(row, false, new ListRowPresenter.SelectItemViewHolderTask(position));
            idle(100);
            RowPresenter.ViewHolder selected = activity.mainFragment.getSelectedRowViewHolder();
            return selected != null && item.equals(selected.getSelectedItem());
          });
          return ((ListRowPresenter.ViewHolder) activity.mainFragment.getSelectedRowViewHolder())
              .getSelectedItemViewHolder().view;
        }
      }
    }
    throw new AssertionError("no item " + item);
  }

  /** Picks an item of the popup menu in front. */
  private void menu(int id) {
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    // Visibility is asserted first, so a hidden menu item fails the test instead of being
    // triggered directly through onMenuItemClick.
    assertTrue(popup.getMenu().findItem(id).isVisible());
    activity.onMenuItemClick(popup.getMenu().findItem(id));
    idle(100);
  }

  private static Channel channel(String favTag) {
    // This needs ChannelList.channels to be loaded, and it fails when no channel carries the given
    // favTag.
    for (Channel channel : ChannelList.channels) {
      if (channel.favTag.equals(favTag)) return channel;
    }
    throw new AssertionError(favTag);
  }

  private static String today() {
    // The pattern yyyyMMdd in the default time zone gives the same form as lastAutoBackupDate,
    // which authorize and several tests compare against it.
    return new SimpleDateFormat("yyyyMMdd").format(new Date());
  }

  /** The licence flag, set by this test's own call (the licence server always refuses), then a channel reload. */
  private void authorize() {
    AppState.authorized = true;
    // Clearing the toasts first means the await below can only be satisfied by a fresh "Channels
    // loaded". Waiting for today's date confirms that the refresh also ran the daily auto-backup.
    ShadowToast.reset();
    activity.refreshPlayback(true);
    await(() -> ShadowToast.showedToast("Channels loaded") && activity.lastAutoBackupDate.equals(today()));
  }

  /** Opens the backup list from the browser's Backup button and returns it. */
  private ListView backupList() {
    // The dialog count is taken before the click, so the await can detect that the backup list
    // dialog was added.
    int shown = ShadowDialog.getShownDialogs().size();
    select(activity.getString(R.string.bf_item_backup)).performClick();
    await(() -> ShadowDialog.getShownDialogs().size() > shown);
    return activity.backupView;
  }

  // 43. Set or change the unlock password.

  @Test
  public void changePasswordAsksTheCurrentOneThenTheNewOneTwice() throws Exception {
    start("UUDDLR", 0, true);
    select(activity.getString(R.string.bf_item_password)).performClick();
    // An existing password must be entered first, and then the new one is asked for twice. The
    // title changes at each step, which is what these checks follow.
    assertEquals("Enter unlock password", title(dialog()));
    enter("UUDDLR");
    assertEquals("Set unlock password", title(dialog()));
    enter("LLRRDU");
    assertEquals("Enter the password again", title(dialog()));
    enter("LLRRDU");
    assertNull(dialog());
    assertEquals("Password set", toast());
    assertEquals("LLRRDU", AppState.unlockPassword);
    assertEquals("LLRRDU", prefs.getString("parent_pwd", ""));
    // The forced auto-backup went to backup.example.
    await(() -> activity.lastAutoBackupDate.equals(today()));
  }

  @Test
  public void aMismatchOrBackKeepsTheOldPasswordAndAWrongCurrentOneIsCounted() throws Exception {
    // setUnlockPassword(null) opens the set-password flow directly. The three rounds cover a
    // mismatched confirmation, Back at the fourth key of the first entry, and Back at the start of
    // the confirmation. Each round leaves the stored password unchanged.
    start("UUDDLR", 0, false);
    activity.setUnlockPassword(null);
    enter("LLLLLL");
    enter("RRRRRR");
    assertEquals("Passwords do not match", toast());
    assertEquals("UUDDLR", AppState.unlockPassword);
    activity.setUnlockPassword(null);
    enter("LLLB");
    assertNull(dialog());
    assertEquals("UUDDLR", AppState.unlockPassword);
    activity.setUnlockPassword(null);
    enter("LLLLLLB");
    assertNull(dialog());
    assertEquals("UUDDLR", AppState.unlockPassword);

    select(activity.getString(R.string.bf_item_password)).performClick();
    // A wrong current password raises unlock_attempts from 0 to 1 and reports 4 attempts left,
    // which shows a limit of five.
    enter("DDDDDD");
    assertNull(dialog());
    assertEquals("Wrong password, 4 attempts left", toast());
    assertEquals(1, prefs.getInt("unlock_attempts", 0));
  }

  // 44. Lock and unlock channels and categories; the 5-attempt limit.

  @Test
  public void lockAChannelSettingThePasswordFirstThenUnlockIt() throws Exception {
    // With no password stored, locking first asks for a new password and its confirmation, and
    // applies the lock only after "Password set". Only the chosen channel is locked.
    start("", 0, false);
    Channel news = channel(NEWS);
    select(news).performLongClick();
    menu(R.id.channelLock);
    assertEquals("Set unlock password", title(dialog()));
    enter("UDUDUD");
    enter("UDUDUD");
    assertEquals("Password set", toast());
    assertTrue(news.isLocked());
    assertFalse(channel(SPORT).isLocked());
    View card = select(news);
    // A locked card shows "..." in place of the channel title.
    assertEquals("...", ((TextView) card.findViewById(R.id.title_text)).getText().toString());

    // A locked channel's menu opens after the password.
    card.performLongClick();
    assertEquals("Enter unlock password", title(dialog()));
    enter("UDUDUD");
    menu(R.id.channelUnlock);
    assertFalse(news.isLocked());
    assertFalse(AppState.lockedTags.contains(NEWS));
  }

  @Test
  public void lockAndUnlockACategory() throws Exception {
    start("RRRRRR", 0, false);
    // Locking the category from Sport needs no password entry when one is already stored, and it
    // leaves News unlocked. Unlocking does ask for the password, so the wrong entry RRRRRL keeps
    // Sport locked.
    activity.showChannelMenu(select(channel(SPORT)), R.menu.category_menu);
    menu(R.id.categoryLock);
    assertTrue(channel(SPORT).isLocked());
    assertFalse(channel(NEWS).isLocked());
    activity.showChannelMenu(select(channel(SPORT)), R.menu.category_menu);
    menu(R.id.categoryUnlock);
    enter("RRRRRL");
    assertTrue(channel(SPORT).isLocked());
    activity.showChannelMenu(select(channel(SPORT)), R.menu.category_menu);
    menu(R.id.categoryUnlock);
    enter("RRRRRR");
    assertFalse(channel(SPORT).isLocked());
  }

  @Test
  public void aWrongPasswordIsCountedAndTheRightOneResetsTheCount() throws Exception {
    start("UUUUUU", 3, false);
    // Starting from 3 attempts, one wrong entry makes 4 and reports 5 − 4 = 1 left. Playback then
    // falls back to Sport, the first unlocked channel. The right password sets the count back to 0
    // and plays News.
    AppState.lockedTags.add(NEWS);
    int news = ChannelList.channels.indexOf(channel(NEWS));
    int sport = ChannelList.channels.indexOf(channel(SPORT));
    activity.startChannel(news);
    enter("DDDDDD");
    assertEquals("Wrong password, 1 attempts left", toast());
    assertEquals(4, prefs.getInt("unlock_attempts", 0));
    // The first unlocked channel plays instead.
    assertEquals(sport, AppState.scrollPos);
    activity.startChannel(news);
    enter("UUUUUU");
    assertEquals(0, prefs.getInt("unlock_attempts", -1));
    assertEquals(news, AppState.scrollPos);
  }

  @Test
  public void fromTheFifthWrongPasswordOnlyAResetUnlocks() throws Exception {
    // Starting from 4 attempts, one wrong entry reaches 5 with 0 left. After that no password
    // dialog opens at all, and both starting News and long-pressing its card only show the reset
    // hint.
    start("UUUUUU", 4, true);
    AppState.lockedTags.add(NEWS);
    int news = ChannelList.channels.indexOf(channel(NEWS));
    int sport = ChannelList.channels.indexOf(channel(SPORT));
    activity.startChannel(news);
    enter("DDDDDD");
    assertEquals("Wrong password, 0 attempts left", toast());
    // The fifth failure forces an auto-backup.
    await(() -> activity.lastAutoBackupDate.equals(today()));
    activity.startChannel(news);
    assertNull(dialog());
    assertEquals("Too many attempts, reset the password to unlock", toast());
    assertEquals(sport, AppState.scrollPos);
    ShadowToast.reset();
    select(channel(NEWS)).performLongClick();
    assertNull(dialog());
    assertEquals("Too many attempts, reset the password to unlock", toast());
  }

  // 45. Reset a forgotten password through the backend and the web server's link.

  @Test
  public void resetPasswordMailsALinkThatLetsSetANewPassword() throws Exception {
    // A signed-in user with 5 failed attempts gets the Reset button. Its dialog message ends with
    // the account's e-mail address.
    start("UUUUUU", 5, true);
    select(activity.getString(R.string.bf_item_reset_password)).performClick();
    await(() -> dialog() != null);
    assertEquals("Password reset", title(dialog()));
    assertTrue(shadowOf((AlertDialog) dialog()).getMessage().toString().endsWith("@example.com"));
    dialog().dismiss();

    // The mailed link: http://<device>:8000/parent_reset?token=<the account's token>.
    HashMap<String, String> params = new HashMap<>();
    params.put("token", AppState.playlistName);
    // parent_reset is called directly with the params a web request would carry. Its returned page
    // says "Password reset", and the set-password dialog follows on the main looper, hence the
    // idle. Setting the new password also clears the attempt count.
    assertTrue(new AppApis(activity).parent_reset(params).contains("Password reset"));
    idle(100);
    assertEquals("Set unlock password", title(dialog()));
    enter("LRLRLR");
    enter("LRLRLR");
    assertEquals("LRLRLR", AppState.unlockPassword);
    assertEquals(0, AppState.unlockAttempts);
  }

  @Test
  public void aFailedResetOrAnExpiredLinkChangesNothing() throws Exception {
    start("UUUUUU", 0, false);
    // Not signed in: no Reset button, and the backend refuses a request without a token.
    ObjectAdapter rows = activity.mainFragment.getAdapter();
    // Every item of every browse row is compared, to prove that no Reset button exists for a
    // signed-out user.
    for (int r = 0; r < rows.size(); r++) {
      ObjectAdapter items = ((ListRow) rows.get(r)).getAdapter();
      for (int p = 0; p < items.size(); p++) {
        assertFalse(items.get(p).equals(activity.getString(R.string.bf_item_reset_password)));
      }
    }
    // With false, the task only ends in the "Password reset failed" toast and no dialog. With
    // true, it opens the set-password dialog straight away, which Back then cancels.
    new ParentResetTask(activity, false).run();
    await(() -> ShadowToast.showedToast("Password reset failed"));
    assertNull(dialog());
    new ParentResetTask(activity, true).run();
    await(() -> dialog() != null);
    assertEquals("Set unlock password", title(dialog()));
    enter("B");

    HashMap<String, String> params = new HashMap<>();
    params.put("token", "old-token");
    // A token that does not match gets the "Link expired" page. No dialog opens and the password
    // stays as it was.
    assertTrue(new AppApis(activity).parent_reset(params).contains("Link expired"));
    idle(100);
    assertNull(dialog());
    assertEquals("UUUUUU", AppState.unlockPassword);
  }

  // 46. Save a backup, manually and the daily automatic one.

  @Test
  public void aManualBackupFromTheBackupListIsSaved() throws Exception {
    start("", 0, true);
    // After authorize, the list holds today's auto-backup plus a final "+ New backup" row.
    // Clicking that row saves a backup, so the reopened list grows from 2 rows to 3.
    authorize();
    ListView list = backupList();
    assertEquals(2, list.getCount());
    assertEquals("+ New backup", ((JSONObject) list.getItemAtPosition(1)).getString("date"));
    shadowOf(list).performItemClick(1);
    await(() -> ShadowToast.showedToast("Backup saved"));
    assertEquals(3, backupList().getCount());
  }

  @Test
  public void theAutoBackupRunsOnceADayUnlessForcedAndFailsSilently() throws Exception {
    start("", 0, true);
    authorize();
    // authorize has already run today's auto-backup, and the list grows by exactly one entry, from
    // 2 rows to 3, across these two calls.
    activity.saveBackup(true, false, null);
    activity.saveBackup(true, true, null);
    idle(2000);
    assertEquals(3, backupList().getCount());

    // Without a token the backup host refuses: an auto-backup stays silent, a manual save says so.
    ShadowToast.reset();
    // Signing out leaves no token for the backup host. Clearing lastAutoBackupDate stops the
    // once-a-day check from skipping the forced attempt. The failed auto-backup leaves the date
    // empty and shows no toast, while the manual save reports "Cannot save backup".
    activity.onSignInResult(null);
    await(() -> ShadowToast.showedToast("Channels loaded"));
    activity.lastAutoBackupDate = "";
    activity.saveBackup(true, true, null);
    idle(2000);
    assertEquals("", activity.lastAutoBackupDate);
    activity.saveBackup(false, false, null);
    await(() -> ShadowToast.showedToast("Cannot save backup"));
  }

  // 47. List the backups and restore one.

  @Test
  public void restoreABackupFromTheList() throws Exception {
    // The auto-backup from authorize stores the password UUUUUU. Changing it to DDDDDD adds a
    // second backup, so the list has two backups plus the new-backup row. Position 1 restores the
    // older one, which shows the list is newest first. The click also closes the list and reloads
    // the channels.
    start("UUUUUU", 0, true);
    authorize();
    activity.setUnlockPassword(null);
    enter("DDDDDD");
    enter("DDDDDD");
    idle(2000);
    ListView list = backupList();
    Dialog listDialog = dialog();
    assertEquals(3, list.getCount());
    ShadowToast.reset();
    shadowOf(list).performItemClick(1);
    assertFalse(listDialog.isShowing());
    await(() -> ShadowToast.showedToast("Channels loaded"));
    assertEquals("UUUUUU", AppState.unlockPassword);
    assertEquals("UUUUUU", prefs.getString("parent_pwd", ""));
    assertEquals(new HashSet<>(Arrays.asList(NEWS, SPORT)), AppState.favoriteKeys);

    // The long-press menu restores the selected one.
    list = backupList();
    // Position 0, the newest backup, is selected and restored through its long-press menu, which
    // brings back DDDDDD.
    list.setSelection(0);
    idle(100);
    list.getOnItemLongClickListener().onItemLongClick(list, list.getSelectedView(), 0, 0);
    menu(R.id.restoreBackup);
    assertEquals("DDDDDD", AppState.unlockPassword);
  }

  @Test
  public void restoreReadsSetsFromTheirTextAndStopsAtABadValue() throws Exception {
    start("", 0, false);
    // The list needs the account's token.
    activity.backgroundGate.scheduleTask(new app.core.BackupListLoader(activity));
    idle(2000);
    assertNull(dialog());
    // Sets may be stored as their bracketed text and are parsed back into elements. Both pl_data
    // entries land in AppState.channels in order. The non-numeric min_buffer raises "Cannot load
    // backup", yet the values already applied stay in place.
    activity.restoreBackup(new JSONObject().put("favorites", "[a, b]").put("parent_lock", "[a]")
        .put("pl_data", new JSONArray("[{\"name\":\"P\",\"url\":\"u\"},{\"name\":\"+\",\"url\":\"\"}]"))
        .put("min_buffer", "many"), "");
    assertEquals(new HashSet<>(Arrays.asList("a", "b")), AppState.favoriteKeys);
    assertEquals(new HashSet<>(Arrays.asList("a")), AppState.lockedTags);
    assertEquals(2, AppState.channels.length());
    assertEquals("u", AppState.channels.getJSONObject(0).getString("url"));
    assertEquals("Cannot load backup", toast());
  }

  // 48. Share settings with another user; accept a shared playlist or settings.

  @Test
  public void shareABackupWithAnotherUser() throws Exception {
    start("", 0, true);
    authorize();
    // The shared address has no @ in it and is still accepted by the e-mail dialog. The positive
    // button of the next dialog shares the whole backup.
    ListView list = backupList();
    list.setSelection(0);
    idle(100);
    list.getOnItemLongClickListener().onItemLongClick(list, list.getSelectedView(), 0, 0);
    menu(R.id.shareBackup);
    AlertDialog email = (AlertDialog) dialog();
    assertEquals("Share with (e-mail)", title(email));
    ((EditText) shadowOf(email).getView()).setText("friend");
    email.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(100);
    AlertDialog which = (AlertDialog) dialog();
    assertEquals("Share backup", title(which));
    which.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await(() -> ShadowToast.showedToast("Shared"));
  }

  @Test
  public void shareTheCurrentPlaylistOnlyAndAFailedUpload() throws Exception {
    start("", 0, true);
    authorize();
    ListView list = backupList();
    JSONObject backup = ((JSONObject) list.getItemAtPosition(0)).getJSONObject("backup");
    // A second playlist is added to the backup object held by the list, so the share can be
    // checked for including only the current playlist.
    backup.getJSONArray("pl_data").put(new JSONObject().put("name", "other").put("url", "https://demo.example/other.m3u"));
    list.setSelection(0);
    idle(100);
    list.getOnItemLongClickListener().onItemLongClick(list, list.getSelectedView(), 0, 0);
    menu(R.id.shareBackup);
    AlertDialog email = (AlertDialog) dialog();
    ((EditText) shadowOf(email).getView()).setText("friend@example.com");
    email.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle(100);
    ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    await(() -> ShadowToast.showedToast("Shared"));
    // Share files in the stubserver.work shares folder are sorted by name, and the last one is
    // read as the newest upload. It holds only the DEMO playlist, while the list's backup still
    // has both.
    File[] shares = new File(System.getProperty("stubserver.work"), "shares").listFiles();
    Arrays.sort(shares);
    JSONObject shared = new JSONObject(new String(Files.readAllBytes(shares[shares.length - 1].toPath()), StandardCharsets.UTF_8));
    assertEquals(1, shared.getJSONObject("data").getJSONObject("data").getJSONArray("pl_data").length());
    assertEquals(DEMO, shared.getJSONObject("data").getJSONObject("data").getJSONArray("pl_data").getJSONObject(0).getString("url"));
    // The backup in the list keeps all its playlists.
    assertEquals(2, backup.getJSONArray("pl_data").length());

    ShadowToast.reset();
    // Once signed out, an upload fails and shows "Sharing failed".
    activity.onSignInResult(null);
    await(() -> ShadowToast.showedToast("Channels loaded"));
    activity.uploadShare("friend", "{\"type\":\"settings\",\"data\":{}}");
    await(() -> ShadowToast.showedToast("Sharing failed"));
  }

  @Test
  public void acceptASharedPlaylistOnce() throws Exception {
    start("", 0, false);
    JSONObject shared = new JSONObject().put("name", "Shared").put("url", "https://demo.example/shared.m3u");
    // The positive button adds the shared playlist and names it in the toast. A second import with
    // the same URL is refused.
    new BackupImportListener(activity, "playlist", shared).onClick(null, AlertDialog.BUTTON_POSITIVE);
    assertTrue(activity.findPlaylistIndex("https://demo.example/shared.m3u") >= 0);
    assertEquals("Playlist Shared accepted", toast());
    new BackupImportListener(activity, "playlist", shared).onClick(null, AlertDialog.BUTTON_POSITIVE);
    assertEquals("The playlist already exists", toast());
  }

  @Test
  public void acceptedSettingsAddOnlyWhatIsNew() throws Exception {
    start("", 0, false);
    // Settings are merged without overwriting. Favorites become the union x, NEWS and SPORT. The
    // DEMO playlist URL is already known, so only "two" is new. The existing key k keeps "mine"
    // while n is added. The ace link with a known URL is skipped and the one with an id is added,
    // giving 2.
    AppState.prefs = new JSONObject().put("k", "mine");
    AppState.favorites = new JSONArray().put(new JSONObject().put("url", "acestream://1"));
    JSONObject settings = new JSONObject().put("favorites", "[x, " + NEWS + "]")
        .put("pl_data", new JSONArray().put(new JSONObject().put("name", "demo").put("url", DEMO))
            .put(new JSONObject().put("name", "two").put("url", "https://demo.example/two.m3u")))
        .put("url_override", new JSONObject().put("k", "theirs").put("n", "new"))
        .put("ace_links", new JSONArray().put(new JSONObject().put("url", "acestream://1"))
            .put(new JSONObject().put("id", "2")));
    new BackupImportListener(activity, "settings", settings).onClick(null, AlertDialog.BUTTON_POSITIVE);
    assertEquals(new HashSet<>(Arrays.asList("x", NEWS, SPORT)), AppState.favoriteKeys);
    assertEquals(3, AppState.channels.length());
    assertEquals("mine", AppState.prefs.getString("k"));
    assertEquals("new", AppState.prefs.getString("n"));
    assertEquals(2, AppState.favorites.length());

    // A pl_data entry with no name or url makes the whole import fail with "Cannot import
    // settings".
    new BackupImportListener(activity, "settings", new JSONObject().put("pl_data", new JSONArray("[{}]")))
        .onClick(null, AlertDialog.BUTTON_POSITIVE);
    assertEquals("Cannot import settings", toast());
  }
}
