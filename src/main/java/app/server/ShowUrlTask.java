package app.server;

import org.galletor.ace.MainActivity;

public final class ShowUrlTask implements Runnable {

    public final MainActivity activity;
    public final String name;
    public final String url;

    public ShowUrlTask(MainActivity mainActivity, String str, String str2) {
        this.activity = mainActivity;
        this.name = str;
        this.url = str2;
    }

    @Override
    public final void run() {
        this.activity.addPlaylist(this.name, this.url, true, false);
    }

}
