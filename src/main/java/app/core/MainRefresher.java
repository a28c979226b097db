package app.core;

import org.galletor.ace.MainActivity;

public final class MainRefresher implements Runnable {
    public final MainActivity activity;

    public MainRefresher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Rows are rebuilt first; the EPG reload then applies the stored channel renames to the
        // new channels and matches the guide to them again.
        activity.mainFragment.buildRows();
        activity.loadEpgForPlaylist();
    }
}
