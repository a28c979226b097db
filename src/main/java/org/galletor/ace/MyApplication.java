package org.galletor.ace;

import android.app.Application;

import crash.CrashReportHandler;

/**
 * The handler field is set at construction, before onCreate replaces the default handler.
 */
public class MyApplication extends Application {

  public static final int DEFAULT_VALUE = 0;

  // The default exception handler, as it was before the crash handler is set
  public final Thread.UncaughtExceptionHandler previousExceptionHandler =
      Thread.getDefaultUncaughtExceptionHandler();

  @Override
  public final void onCreate() {
    // Reports uncaught exceptions
    Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this));

    super.onCreate();
  }
}
