/*
 * Dialog cancel handler that only resets AppState.menuEnabled to AppState.menuEnabledDefault.
 */
package app.core;

import android.content.DialogInterface;

import org.galletor.ace.MainActivity;

public class ResetCancelListener implements DialogInterface.OnCancelListener {
    public ResetCancelListener(MainActivity owner) {
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
