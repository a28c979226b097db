package app.server;

import org.galletor.ace.MainActivity;

public final class ShowDialogTaskD implements Runnable {

    public final MainActivity activity;

    public ShowDialogTaskD(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        this.activity.dialog.show();
    }

}
