/*
 * Holds a link, and when run passes it to MainActivity.addAcestreamLink with an empty name and the
 * flag false; OpenAceIdTask makes the same call with true.
 */
package app.server;

import org.galletor.ace.MainActivity;

public final class OpenInfohashTask implements Runnable {

    public final MainActivity activity;
    public final String link;

    public OpenInfohashTask(MainActivity mainActivity, String link) {
        this.activity = mainActivity;
        this.link = link;
    }

    @Override
    public final void run() {
        this.activity.addAcestreamLink("", this.link, false);
    }

}
