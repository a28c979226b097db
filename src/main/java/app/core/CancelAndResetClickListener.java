/*
 * Cancels the clicked dialog and puts AppState.menuEnabled back to AppState.menuEnabledDefault;
 * the activity passed in is not kept.
 */
package app.core;

import android.content.DialogInterface;

import org.galletor.ace.MainActivity;

public class CancelAndResetClickListener implements DialogInterface.OnClickListener {
    public CancelAndResetClickListener(MainActivity activity) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
