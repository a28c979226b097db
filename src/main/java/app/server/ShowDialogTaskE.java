package app.server;

import org.galletor.ace.MainActivity;

public final class ShowDialogTaskE implements Runnable {

    public final MainActivity activity;

    public ShowDialogTaskE(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        this.activity.dialog.show();
    }
}
