package app.core;

import org.galletor.ace.MainActivity;

public final class UrlApplyRunnable implements Runnable {
    public final MainActivity activity;
    public final String url;

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String value = this.url;
        // The url becomes the proxy host and pausing ends before the main fragment refreshes.
        AppState.unlockPassword = value;
        AppState.unlocked = false;
        activity.mainFragment.buildRows();
    }

    public UrlApplyRunnable(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }
}
