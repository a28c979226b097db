package app.core;

import android.view.View;

import java.util.Objects;

import org.galletor.ace.MainActivity;

public final class DelayedViewUpdater implements Runnable {
    public final MainActivity activity;
    public final View view;
    public final int state;

    @Override
    final public void run() {
        MainActivity activity = this.activity;
        View view = this.view;
        int state = this.state;
        Objects.requireNonNull(activity);
        // The channel menu opens only if the lock is still open when the task runs; otherwise
        // nothing happens.
        if (AppState.unlocked) {
            activity.showChannelMenu(view, state);
        }
    }

    public DelayedViewUpdater(MainActivity activity, View view, int state) {
        this.activity = activity;
        this.view = view;
        this.state = state;
    }

}
