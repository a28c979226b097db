/*
 * Runnable that shows channel info in its MainActivity for the position kept in the shared
 * AppState.scrollPos.
 */
package app.core;

import org.galletor.ace.MainActivity;

/**
 * The position is read when run() executes, not when the task is created.
 */
public final class ShowChannelInfoTask implements Runnable {

    public final MainActivity activity;

    public ShowChannelInfoTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.showChannelInfo(AppState.scrollPos);
    }
}
