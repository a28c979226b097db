/*
 * Runs the app as an interactive session under Robolectric: main passes the command source through
 * a system property to a single JUnit test, Session.run. Session sets up the host, starts the
 * launcher activity, then reads one command per line, acting on the dialog or activity in front.
 * After every command, follow starts the activities the app asked for and pops the finished ones,
 * handing each result back. A stack of ActivityControllers stands for the task, with the last one
 * in front. Commands are echoed with "> ", failures with "! ", and the exit status is 0 only when
 * the session test passed.
 */
package org.galletor.ace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import app.core.AppState;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * The start of the program: Android's part under Robolectric and no more. It sets up the device
 * (TestHost: the stub servers, the network), starts MyApplication and the manifest's LAUNCHER activity,
 * then reads commands from standard input or the file given:
 * key NAME [long] | click TEXT|@id | type [@id] TEXT | menu @id | back | wait MS | print | shot FILE | authorize
 * | signin NAME | quit
 */
public class Launcher {

  public static void main(String[] args) {
    // JUnitCore creates Session itself and takes no arguments, so the command source goes through
    // a system property; "-" means standard input.
    System.setProperty("launcher.commands", args.length > 0 ? args[0] : "-");
    Result result = JUnitCore.runClasses(Session.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    // Exits with 0 when the session passed and 1 on any failure; a failing command alone does not
    // fail the session.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @RunWith(RobolectricTestRunner.class)
  @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = TestHost.PlayServices.class,
      instrumentedPackages = "com.google.android.gms.common")
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public static class Session {
    /**
     * Every activity this session has started and not yet finished; the last entry is in front and
     * the first is the launcher.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;
    /**
     * Set by signin, it decides whether a sign-in intent to another app is answered with
     * RESULT_OK.
     */
    private boolean signedIn;

    @Test
    public void run() throws Exception {
      TestHost.setUp();
      // A TV has no touch screen: its windows are out of touch mode, so D-pad keys reach the focused view.
      ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
      app = RuntimeEnvironment.getApplication();
      System.out.println("Application started: " + app.getClass().getName());
      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      // When the launcher class is missing, the session reports it and ends without reading any
      // command.
      try {
        start(launch);
      } catch (ClassNotFoundException e) {
        System.out.println(launch.getComponent().getClassName() + " is not in the build yet");
        return;
      }
      String source = System.getProperty("launcher.commands", "-");
      try (BufferedReader in = new BufferedReader(source.equals("-")
          ? new InputStreamReader(System.in) : new FileReader(source))) {
        // Blank lines and lines starting with # are skipped; quit leaves the loop, and the final
        // screen is still printed.
        for (String line; (line = in.readLine()) != null; ) {
          line = line.trim();
          if (line.isEmpty() || line.startsWith("#")) continue;
          System.out.println("> " + line);
          if (line.equals("quit")) break;
          // A command that throws is only reported, and follow still runs, since the command may
          // have started or finished an activity first.
          try {
            command(line);
          } catch (Exception e) {
            System.out.println("! " + e);
          }
          follow();
        }
      }
      print();
    }

    private void start(Intent intent) throws ClassNotFoundException {
      // The class named in the intent must be an Activity; asSubclass throws otherwise.
      Class<? extends Activity> type =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      ActivityController<? extends Activity> previous = stack.isEmpty() ? null : top();
      // As on a device, the old front activity is paused before the new one is created and stopped
      // after it is shown.
      if (previous != null) previous.pause();
      stack.add(Robolectric.buildActivity(type, intent).setup());
      if (previous != null) previous.stop();
      idle(100);
    }

    private ActivityController<? extends Activity> top() {
      return stack.get(stack.size() - 1);
    }

    /** Starts the activities the app started and closes the ones that finished, handing results back. */
    private void follow() throws ClassNotFoundException {
      // Intents for this package push a new activity; any other intent briefly stops the front
      // one, answers it, and brings it back.
      for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
        if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
          start(next);
        } else {
          System.out.println("(intent to another app: " + next + ")");
          // The sign-in screen of a device with an account answers RESULT_OK. Nothing else here answers:
          // the user backs out at once, and a caller waiting for a result gets RESULT_CANCELED.
          boolean signIn = signedIn && GoogleSignInClient.SIGN_IN_ACTION.equals(next.getAction());
          top().pause().stop();
          try {
            shadowOf(top().get()).receiveResult(next, signIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                signIn ? new Intent() : null);
          } catch (NullPointerException notForResult) {
            // started without waiting for a result
          }
          top().restart().resume();
          idle(100);
        }
      }
      // The root activity is never popped, even when finishing, so top always has an activity to
      // use.
      while (stack.size() > 1 && top().get().isFinishing()) {
        ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
        Activity child = done.get();
        done.pause().stop().destroy();
        ActivityController<? extends Activity> back = top();
        // The child's own intent is handed back with its result code and data, so the caller can
        // match the answer to its request.
        shadowOf(back.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
            shadowOf(child).getResultIntent());
        back.restart().resume();
        idle(100);
      }
    }

    private void command(String line) throws Exception {
      // Splits only on the first whitespace, so arguments such as a click's text keep their
      // spaces.
      String[] parts = line.split("\\s+", 2);
      String arg = parts.length > 1 ? parts[1] : "";
      switch (parts[0]) {
        case "key": key(arg); break;
        case "back": key("BACK"); break;
        case "click": click(arg); break;
        case "type": type(arg); break;
        case "menu": menu(arg); break;
        // A non-numeric wait throws NumberFormatException, which the command loop reports.
        case "wait": idle(Long.parseLong(arg)); break;
        case "print": print(); break;
        case "shot": shot(arg); break;
        case "authorize": AppState.authorized = true; break; // the try's own call: the licence flag
        case "signin": signIn(arg); break;
        default: System.out.println("! unknown command: " + parts[0]);
      }
    }

    private void key(String arg) {
      String[] parts = arg.split("\\s+");
      // NAME is the key code without its prefix, e.g. "DPAD_CENTER"; an unknown name gives
      // KEYCODE_UNKNOWN.
      int code = KeyEvent.keyCodeFromString("KEYCODE_" + parts[0]);
      boolean longPress = parts.length > 1 && parts[1].equals("long");
      long now = SystemClock.uptimeMillis();
      dispatch(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
      if (longPress) {
        // A repeat of the down event with count 1 and FLAG_LONG_PRESS, as a held key sends.
        dispatch(new KeyEvent(now, now + 500, KeyEvent.ACTION_DOWN, code, 1, 0, -1, 0, KeyEvent.FLAG_LONG_PRESS));
        // The key is held: a view's long click comes after the long-press timeout, before the release.
        idle(android.view.ViewConfiguration.getLongPressTimeout() + 100);
      }
      // The release comes 600 ms after the press for a long press, 100 ms otherwise.
      dispatch(new KeyEvent(now, now + (longPress ? 600 : 100), KeyEvent.ACTION_UP, code, 0));
      idle(100);
    }

    /** Sends the key to the dialog or activity in front; an unhandled D-pad press moves the focus, as the platform does. */
    private void dispatch(KeyEvent event) {
      // A device's window puts the focus back on its first focusable view when the focused one goes away.
      View focus = roots().get(0).findFocus();
      // Also clears the focus of a view that is no longer shown, so the front window can take it
      // back below.
      if (focus != null && !focus.isShown()) focus.clearFocus();
      if (roots().get(0).findFocus() == null) roots().get(0).requestFocus();
      Dialog dialog = dialog();
      // A dialog of the front activity gets the key before that activity.
      boolean handled = dialog != null ? dialog.dispatchKeyEvent(event) : top().get().dispatchKeyEvent(event);
      int direction = focusDirection(event.getKeyCode());
      View focused = roots().get(0).findFocus();
      // Only an unhandled D-pad down moves focus; up events and other keys never do.
      if (!handled && direction != 0 && event.getAction() == KeyEvent.ACTION_DOWN && focused != null) {
        View next = focused.focusSearch(direction);
        if (next != null) next.requestFocus(direction);
      }
    }

    private static int focusDirection(int keyCode) {
      switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP: return View.FOCUS_UP;
        case KeyEvent.KEYCODE_DPAD_DOWN: return View.FOCUS_DOWN;
        case KeyEvent.KEYCODE_DPAD_LEFT: return View.FOCUS_LEFT;
        case KeyEvent.KEYCODE_DPAD_RIGHT: return View.FOCUS_RIGHT;
        default: return 0;
      }
    }

    /** The showing dialog of the activity in front (another activity's dialogs are behind it). */
    private Dialog dialog() {
      List<Dialog> shown = ShadowDialog.getShownDialogs();
      // Newest dialogs are checked first; the context is unwrapped to its activity, since a
      // dialog's context may be a wrapper around it.
      for (int i = shown.size() - 1; i >= 0; i--) {
        android.content.Context owner = shown.get(i).getContext();
        while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
          owner = ((android.content.ContextWrapper) owner).getBaseContext();
        }
        if (shown.get(i).isShowing() && owner == top().get()) return shown.get(i);
      }
      return null;
    }

    /**
     * The front window always comes first: the dialog when one shows, then the activity.
     */
    private List<View> roots() {
      List<View> roots = new ArrayList<>();
      Dialog dialog = dialog();
      if (dialog != null) roots.add(dialog.getWindow().getDecorView());
      roots.add(top().get().getWindow().getDecorView());
      return roots;
    }

    private View find(String what) {
      for (View root : roots()) {
        // "@name" looks a view up by id; any other text finds a shown TextView with exactly that
        // text.
        View found = what.startsWith("@") ? root.findViewById(id(what)) : findText(root, what);
        if (found != null) return found;
      }
      throw new IllegalArgumentException("no view " + what);
    }

    private int id(String name) {
      // Tries the app's ids first, then the platform's, e.g. "@button1" for a standard dialog
      // button.
      int id = app.getResources().getIdentifier(name.substring(1), "id", app.getPackageName());
      return id != 0 ? id : app.getResources().getIdentifier(name.substring(1), "id", "android");
    }

    private View findText(View view, String text) {
      // Hidden subtrees are skipped, so text on a gone panel cannot be clicked.
      if (!view.isShown()) return null;
      if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return view;
      if (view instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
          View found = findText(group.getChildAt(i), text);
          if (found != null) return found;
        }
      }
      return null;
    }

    private void click(String what) {
      View view = find(what);
      // Walks up from the matched view: inside a list it selects the item and clicks it, otherwise
      // it clicks the first clickable ancestor, and failing both it clicks the view itself.
      for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
        if (v.getParent() instanceof AdapterView) {
          AdapterView<?> list = (AdapterView<?>) v.getParent();
          int position = list.getPositionForView(v);
          list.setSelection(position); // on a TV, OK clicks the selected item
          idle(100);
          list.performItemClick(list.getSelectedView(), position, list.getItemIdAtPosition(position));
          idle(100);
          return;
        }
        if (v.isClickable()) {
          v.performClick();
          idle(100);
          return;
        }
      }
      view.performClick();
      idle(100);
    }

    private void type(String arg) {
      EditText field;
      String text = arg;
      // "type @id TEXT" picks the field by id; plain "type TEXT" uses the focused field, or else
      // the first EditText of the front window.
      if (arg.startsWith("@")) {
        String[] parts = arg.split("\\s+", 2);
        field = (EditText) find(parts[0]);
        text = parts.length > 1 ? parts[1] : "";
      } else {
        View focused = roots().get(0).findFocus();
        field = focused instanceof EditText ? (EditText) focused : firstEditText(roots().get(0));
      }
      field.requestFocus(); // the field typed into has the focus, so a following key ENTER submits it
      field.setText(text);
      idle(50);
    }

    private EditText firstEditText(View view) {
      if (view instanceof EditText) return (EditText) view;
      if (view instanceof ViewGroup) {
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
          EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
          if (found != null) return found;
        }
      }
      return null;
    }

    private void menu(String name) {
      // The name may be given with or without @; a showing popup's item is tried first, then the
      // front activity's options menu.
      int id = id(name.startsWith("@") ? name : "@" + name);
      PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
      MenuItem item = popup == null ? null : popup.getMenu().findItem(id);
      if (item != null) {
        popup.dismiss(); // a picked item closes its popup
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
      } else {
        shadowOf(top().get()).clickMenuItem(id);
      }
      idle(100);
    }

    /** Signs the account NAME@example.com in on the device: the app's sign-ins get it from now on. */
    private void signIn(String user) {
      GoogleSignIn.setTestAccount(GoogleSignInAccount.zab(user, "token-" + user, user + "@example.com", user, user,
          user, null, Long.MAX_VALUE / 2000, user, new java.util.HashSet<>()));
      signedIn = true;
    }

    /** Lets the main looper and the app's background threads run for ms milliseconds. */
    private void idle(long ms) {
      // Always runs at least one step, even for 0 ms; each step advances the looper 20 ms and
      // sleeps 20 ms, and an interrupt ends the wait early.
      long end = System.currentTimeMillis() + ms;
      do {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          return;
        }
      } while (System.currentTimeMillis() < end);
    }

    private void print() {
      System.out.println("--- screen: " + top().get().getClass().getSimpleName());
      List<View> roots = roots();
      // Prints back to front: the activity's texts, then "--- dialog:" and the dialog's; field
      // contents appear in brackets.
      for (int i = roots.size() - 1; i >= 0; i--) {
        if (i == 0 && roots.size() > 1) System.out.println("--- dialog:");
        printTexts(roots.get(i));
      }
      PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
      // Lists only the visible items of a popup that is still showing.
      if (popup != null && shadowOf(popup).isShowing()) {
        System.out.println("--- menu:");
        for (int i = 0; i < popup.getMenu().size(); i++) {
          if (popup.getMenu().getItem(i).isVisible()) System.out.println("  " + popup.getMenu().getItem(i).getTitle());
        }
      }
      if (ShadowToast.getTextOfLatestToast() != null) {
        System.out.println("--- last toast: " + ShadowToast.getTextOfLatestToast());
      }
      System.out.println("---");
    }

    private void printTexts(View view) {
      if (!view.isShown()) return;
      if (view instanceof TextView) {
        CharSequence text = ((TextView) view).getText();
        if (text != null && text.length() > 0) {
          System.out.println("  " + (view instanceof EditText ? "[" + text + "]" : text));
        }
      }
      if (view instanceof ViewGroup) {
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
          printTexts(((ViewGroup) view).getChildAt(i));
        }
      }
    }

    private void shot(String file) throws Exception {
      View root = roots().get(0);
      // At least 1 by 1 pixel, since a bitmap cannot have a zero size before the first layout.
      Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
          Bitmap.Config.ARGB_8888);
      root.draw(new Canvas(bitmap));
      try (FileOutputStream out = new FileOutputStream(file)) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      System.out.println("saved " + file);
    }
  }
}
