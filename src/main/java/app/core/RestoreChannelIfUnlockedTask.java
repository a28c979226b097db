/*
 * Runnable that has a MainActivity restore its last channel, reading the shared AppState.unlocked
 * flag when it runs rather than when it is posted.
 */
package app.core;

import java.util.Objects;

import org.galletor.ace.MainActivity;

public final class RestoreChannelIfUnlockedTask implements Runnable {
    public final MainActivity activity;

    public RestoreChannelIfUnlockedTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Objects.requireNonNull(activity);

        // Restores the last channel only while unlocked. Otherwise it does nothing.
        if (AppState.unlocked) activity.restoreLastChannel();
    }
}
