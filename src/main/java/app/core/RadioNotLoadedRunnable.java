/*
 * Runnable that shows an alert with the radio-not-loaded message, an empty second text and true as
 * the flag, taking the message text from the activity's resources.
 */
package app.core;

import android.app.Activity;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class RadioNotLoadedRunnable implements Runnable {

    public final MainActivity activity;

    public RadioNotLoadedRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        Activity ctx = this.activity;
        AppUtils.showAlertDialog(ctx, ctx.getString(R.string.toast_radio_not_loaded), "", true, null);
    }
}
