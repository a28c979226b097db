package app.server;

import org.galletor.ace.MainActivity;

public final class ShowDialogTaskB implements Runnable {

    public final MainActivity activity;

    public ShowDialogTaskB(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        this.activity.dialog.show();
    }
}
