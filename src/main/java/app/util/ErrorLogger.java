/*
 * Builds log text and logs errors through AppUtils.logMessage. The two logging methods differ only
 * in whether the throwable's toString() or its getMessage() is added to the caller's builder.
 */
package app.util;

import app.core.AppUtils;

/**
 * Message builders and error logging used across the app. Log text goes to AppUtils.logMessage.
 */
public final class ErrorLogger {

  public static StringBuilder newMessage(String text) {
    return new StringBuilder(text);
  }

  /**
   * Appends the exception's toString() to the message and logs it.
   */
  public static void logError(Throwable error, StringBuilder message, boolean isVisible) {
    // toString() includes the exception's class name; the caller's builder is changed in place, so
    // reusing it adds a second error after the first.
    message.append(error.toString());
    AppUtils.logMessage(isVisible, message.toString());
  }

  /**
   * Appends the exception's getMessage() to the message and logs it.
   */
  public static void reportError(Throwable error, StringBuilder message, boolean isVisible) {
    // getMessage() can be null, and StringBuilder.append then adds the text "null".
    message.append(error.getMessage());
    AppUtils.logMessage(isVisible, message.toString());
  }

  public static String concat(String first, String second) {
    return first + second;
  }

  public static String concat(String first, String second, String third) {
    return first + second + third;
  }

  public static StringBuilder concatBuilder(String first, String second) {
    return new StringBuilder().append(first).append(second);
  }
}
