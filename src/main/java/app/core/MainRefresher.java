package app.core;

import org.galletor.ace.MainActivity;

public final class MainRefresher implements Runnable {
    public final MainActivity activity;

    public MainRefresher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Rows are rebuilt before the UI refresh so that the refresh shows them.
        activity.mainFragment.rebuildRows();
        activity.refreshUi();
    }
}
