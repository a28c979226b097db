/*
 * Uncaught-exception handler that writes the thread name and stack trace to Android's error log,
 * then passes the exception to the application's stored previous handler.
 */
package crash;

import android.util.Log;

import org.galletor.ace.MyApplication;

/**
 * Logs an uncaught exception, then hands it on to the handler that was the default before the app's.
 */
public class CrashReportHandler implements Thread.UncaughtExceptionHandler {

  public final MyApplication application;

  public CrashReportHandler(MyApplication application) {
    this.application = application;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    Log.e("AcePlayer", "Uncaught exception in thread " + thread.getName(), ex);
    // With no previous handler, logging is all that happens to the exception.
    if (application.previousExceptionHandler != null) {
      application.previousExceptionHandler.uncaughtException(thread, ex);
    }
  }
}
