package app.server;

import org.galletor.ace.MainActivity;

public final class ShowDialogTaskC implements Runnable {

    public final MainActivity activity;

    public ShowDialogTaskC(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        this.activity.dialog.show();
    }
}
