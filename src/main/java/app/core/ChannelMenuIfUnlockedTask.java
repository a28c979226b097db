/*
 * Deferred menu opening: when run, it calls showChannelMenu with the stored view and menu resource
 * only if AppState.unlocked is still set, so a ChannelLockTask that runs earlier cancels it.
 */
package app.core;

import android.view.View;

import java.util.Objects;

import org.galletor.ace.MainActivity;

public final class ChannelMenuIfUnlockedTask implements Runnable {
    public final MainActivity activity;
    public final View view;
    public final int menuResId;

    @Override
    final public void run() {
        MainActivity activity = this.activity;
        View view = this.view;
        int menuResId = this.menuResId;
        // A null activity throws here even when the lock is closed.
        Objects.requireNonNull(activity);
        // The channel menu opens only if the lock is still open when the task runs; otherwise
        // nothing happens.
        if (AppState.unlocked) {
            activity.showChannelMenu(view, menuResId);
        }
    }

    public ChannelMenuIfUnlockedTask(MainActivity activity, View view, int menuResId) {
        this.activity = activity;
        this.view = view;
        this.menuResId = menuResId;
    }

}
