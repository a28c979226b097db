/*
 * Hides the activity's qrCodeLayout view when run, using GONE so it stops taking layout space; it
 * must run on the UI thread.
 */
package app.server;

import android.view.View;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class HideQrCodeTask implements Runnable {
    public final MainActivity activity;

    public HideQrCodeTask(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        this.activity.findViewById(R.id.qrCodeLayout).setVisibility(View.GONE);
    }

}
