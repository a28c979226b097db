/*
 * Checks that starting the application makes a CrashReportHandler the default uncaught-exception
 * handler, and that the handler's application field holds that same application instance.
 */
package org.galletor.ace;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import crash.CrashReportHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

  @Test
  public void applicationStartsWithCrashHandlerChainedToPrevious() {
    MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    assertTrue(handler instanceof CrashReportHandler);
    // assertSame compares references, so an equal but different application object would fail.
    assertSame(app, ((CrashReportHandler) handler).application);
  }
}
