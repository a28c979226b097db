/*
 * Holds a link, and when run passes it to MainActivity.addAcestreamLink with an empty name and the
 * flag true; OpenInfohashTask makes the same call with false.
 */
package app.server;

import org.galletor.ace.MainActivity;

public final class OpenAceIdTask implements Runnable {

    public final MainActivity activity;
    public final String link;

    public OpenAceIdTask(MainActivity mainActivity, String link) {
        this.activity = mainActivity;
        this.link = link;
    }

    @Override
    public final void run() {
        this.activity.addAcestreamLink("", this.link, true);
    }

}
