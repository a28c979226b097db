/*
 * Prepares a Robolectric device for the app and offers helpers that watch its background threads.
 * setUp must run before an activity is built, because it fills the static fields, network state
 * and service binding that the app reads while starting. poolsEnd and the idle-thread helpers only
 * look at live JVM threads by name or stack, so they see pools from any code in the process.
 * PlayServices is a Robolectric shadow and acts only when a test's @Config names it.
 */
package org.galletor.ace;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.core.AppState;

import stubserver.StubServers;

/**
 * The device's part shared by the launcher and the tests (call it inside a Robolectric test, before an
 * activity starts): the stand-ins of the outside servers run on 127.0.0.1, the active network's link is
 * 127.0.0.1/8 and the device's address that the app reads from it is 127.0.0.1, and binding
 * ScreenOffService hands out the service's own binder, as Android does.
 * A TV has Google Play services: a test or run declares @Config(shadows = TestHost.PlayServices.class,
 * instrumentedPackages = "com.google.android.gms.common") so that their availability check says so.
 */
public final class TestHost {
  private TestHost() {
  }

  public static void setUp() throws Exception {
    MainFragment.sFirstRun = true; // as in a new process
    // The servers are started before anything in the app can reach them; the folder path is
    // relative to the working directory of the test run.
    StubServers.start(new File("stubs/data"));
    ConnectivityManager connectivity = (ConnectivityManager)
        RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    LinkProperties link = new LinkProperties();
    link.addLinkAddress(new LinkAddress(InetAddress.getLoopbackAddress(), 8));
    // Attached to whatever network is active, so code that asks the ConnectivityManager for the
    // active network's link sees this one.
    shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
    // The app skips loopback link addresses, so the host hands it the address it keeps from the network.
    AppState.deviceIp = "127.0.0.1";
    AppState.localIpBytes = new byte[] {127, 0, 0, 1};
    // The service is created and bound here, not by the framework, so the binder handed out below
    // is the one from its own onBind.
    ScreenOffService service = Robolectric.buildService(ScreenOffService.class).create().get();
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(RuntimeEnvironment.getApplication(), ScreenOffService.class), service.onBind(null));
  }

  /**
   * Runs a call, then waits up to 10 s for the threads of every thread pool it made to end, as those of a
   * pool that is shut down do once its work is done. The pools are told by their threads' default names.
   */
  public static boolean poolsEnd(Runnable call) throws InterruptedException {
    // Every default thread factory takes the next pool number and names its threads
    // pool-N-thread-M, so building one here (its thread is never started) marks the counter before
    // the call; for example first = 3, pools 4 and 5 made by the call, then last = 6.
    int first = pool(Executors.defaultThreadFactory().newThread(null));
    call.run();
    int last = pool(Executors.defaultThreadFactory().newThread(null));
    for (int i = 0; i < 200; i++) {
      // Only threads whose pool number lies strictly between the two marks count, so pools that
      // existed before or were made by other code afterwards are ignored; 200 rounds of 50 ms give
      // the 10 s.
      if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> pool(t) > first && pool(t) < last)) return true;
      Thread.sleep(50);
    }
    return false;
  }

  private static int pool(Thread thread) {
    Matcher name = Pattern.compile("pool-(\\d+)-thread-\\d+").matcher(thread.getName());
    // Threads named otherwise, including ThreadFactory names of the app's own, give -1 and never
    // fall between the marks.
    return name.matches() ? Integer.parseInt(name.group(1)) : -1;
  }

  /** For the tests: the threads that ScheduledThreadPoolExecutors keep waiting for work (a pool not shut down keeps one). */
  public static int idlePoolThreads() {
    int idle = 0;
    for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
      for (StackTraceElement frame : stack) {
        // A thread counts once for each matching frame, so one frame blocked in take() is one idle
        // thread.
        if (frame.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue") && frame.getMethodName().equals("take")) idle++;
      }
    }
    return idle;
  }

  /** Whether within 5 s of real time (the main looper does not run meanwhile) at most before such threads are left. */
  public static boolean idlePoolThreadsBackTo(int before) {
    // 100 rounds of 50 ms make the 5 s; an interrupt ends the wait early and the count is then
    // taken as it stands.
    for (int i = 0; i < 100 && idlePoolThreads() > before; i++) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        break;
      }
    }
    return idlePoolThreads() <= before;
  }

  /** Google Play services are installed on the device (their signature check cannot pass on this host). */
  @Implements(GoogleApiAvailability.class)
  public static class PlayServices {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
      // The Context argument is ignored and every call gives SUCCESS, whatever the device holds.
      return ConnectionResult.SUCCESS;
    }
  }
}
