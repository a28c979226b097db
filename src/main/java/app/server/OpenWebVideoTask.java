/*
 * Stores a page URL and hands it to MainActivity.addWebpageLink with an empty name when run, so
 * the call happens on whichever thread executes the task.
 */
package app.server;

import org.galletor.ace.MainActivity;

/**
 * Opens a web page sent from the phone as the "Webpage Video" channel and plays the video found on
 * it.
 */
public final class OpenWebVideoTask implements Runnable {

    public final MainActivity activity;
    public final String url;

    public OpenWebVideoTask(MainActivity mainActivity, String url) {
        this.activity = mainActivity;
        this.url = url;
    }

    @Override
    public final void run() {
        this.activity.addWebpageLink("", this.url);
    }
}
