package app.server;

import org.galletor.ace.MainActivity;

public final class ShowMessageTaskB implements Runnable {

    public final MainActivity activity;
    public final String link;

    public ShowMessageTaskB(MainActivity mainActivity, String str) {
        this.activity = mainActivity;
        this.link = str;
    }

    @Override
    public final void run() {
        this.activity.addAcestreamLink("", this.link, false);
    }

}
