package app.server;

import org.galletor.ace.MainActivity;

public final class ResetPageTask implements Runnable {

    public final MainActivity activity;

    public ResetPageTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        this.activity.setUnlockPassword(null);
    }
}
