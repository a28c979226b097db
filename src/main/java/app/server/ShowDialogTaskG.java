package app.server;

import org.galletor.ace.MainActivity;

public final class ShowDialogTaskG implements Runnable {

    public final MainActivity activity;

    public ShowDialogTaskG(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        this.activity.dialog.show();
    }

}
