/*
 * Moves focus to a given view, asks the main fragment to refresh at AppState.scrollPos, and then
 * runs an optional completion action, always in that order.
 */
package app.core;

import android.view.View;

import org.galletor.ace.MainActivity;

public final class FocusAndShowTask
implements Runnable {
    public final MainActivity activity;
    public final View view;
    public final Runnable onDone;

    public FocusAndShowTask(MainActivity mainActivity, View view, Runnable runnable) {
        this.activity = mainActivity;
        this.view = view;
        this.onDone = runnable;
    }

    @Override
    public final void run() {
        this.view.requestFocus();
        // Runs after the focus request, using AppState.scrollPos.
        this.activity.mainFragment.scheduleRefresh(AppState.scrollPos, true, false);
        Runnable runnable = this.onDone;
        // A null onDone is simply skipped.
        if (runnable != null) {
            runnable.run();
        }
    }
}
