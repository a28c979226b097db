/*
 * Holds only the activity, and when run calls MainActivity.setUnlockPassword with null.
 */
package app.server;

import org.galletor.ace.MainActivity;

public final class SetUnlockPasswordTask implements Runnable {

    public final MainActivity activity;

    public SetUnlockPasswordTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        this.activity.setUnlockPassword(null);
    }
}
