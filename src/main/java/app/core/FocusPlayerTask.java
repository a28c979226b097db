/*
 * Runnable for a MainActivity that checks isBrowsingVisible at run time, not when it is posted,
 * and then may hand focus to playerView.
 */
package app.core;

import org.galletor.ace.MainActivity;

/**
 * Moves focus to the player view unless the browse UI is showing.
 */
public final class FocusPlayerTask implements Runnable {
    public final MainActivity activity;

    public FocusPlayerTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // Focus is left alone while browsing is visible.
        if (!activity.isBrowsingVisible()) {
            // requestFocus can still be refused by the view; its result is not checked.
            activity.playerView.requestFocus();
        }
    }
}
