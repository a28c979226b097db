package app.server;

import org.galletor.ace.MainActivity;

public final class ShowDialogTaskF implements Runnable {

    public final MainActivity activity;

    public ShowDialogTaskF(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        this.activity.dialog.show();
    }

}
