/*
 * Holds a playlist name and URL, and when run adds that playlist through MainActivity.addPlaylist
 * with the flags true and false, on whatever thread runs the task.
 */
package app.server;

import org.galletor.ace.MainActivity;

public final class AddTvPlaylistTask implements Runnable {

    public final MainActivity activity;
    public final String name;
    public final String url;

    public AddTvPlaylistTask(MainActivity mainActivity, String name, String url) {
        this.activity = mainActivity;
        this.name = name;
        this.url = url;
    }

    @Override
    public final void run() {
        this.activity.addPlaylist(this.name, this.url, true, false);
    }

}
