package org.galletor.ace;

import android.app.Application;

import crash.CrashReportHandler;

/**
 * The handler field is set at construction, before onCreate replaces the default handler.
 */
public class MyApplication extends Application {

  public static final int DEFAULT_VALUE = 0;

  // 注册自定义处理器之前的默认异常处理器
  public final Thread.UncaughtExceptionHandler previousExceptionHandler =
      Thread.getDefaultUncaughtExceptionHandler();

  @Override
  public final void onCreate() {
    // 注册异常捕获器
    Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this));

    super.onCreate();
  }
}
