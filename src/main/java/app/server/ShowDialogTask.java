/*
 * Shows the given activity's dialog when run; as a UI call, it must run on Android's main thread.
 */
package app.server;

import org.galletor.ace.MainActivity;

public final class ShowDialogTask implements Runnable {
    public final MainActivity activity;

    public ShowDialogTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        this.activity.dialog.show();
    }
}
