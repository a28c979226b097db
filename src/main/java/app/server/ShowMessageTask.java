package app.server;

import org.galletor.ace.MainActivity;

public final class ShowMessageTask implements Runnable {

    public final MainActivity activity;
    public final String link;

    public ShowMessageTask(MainActivity mainActivity, String str) {
        this.activity = mainActivity;
        this.link = str;
    }

    @Override
    public final void run() {
        this.activity.addAcestreamLink("", this.link, true);
    }

}
