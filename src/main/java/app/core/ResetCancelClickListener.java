/*
 * Cancels its dialog, then restores AppState.menuEnabled to its default; the activity argument is
 * ignored.
 */
package app.core;

import android.content.DialogInterface;

import org.galletor.ace.MainActivity;

public class ResetCancelClickListener implements DialogInterface.OnClickListener {
    public ResetCancelClickListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        dialog.cancel();
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
