/*
 * When run, it exits the process with status 0 unless AppState.keepScreenOn is set; the one static
 * instance is shared.
 */
package app.core;

public final class ShutdownTimeoutTask implements Runnable {
    public static final ShutdownTimeoutTask instance = new ShutdownTimeoutTask();

    @Override
    public void run() {
        if (!AppState.keepScreenOn) {
            AppUtils.logMessage(true, "ASTV is shutting down on timeout, bye");
            System.exit(0);
        }
    }
}
