/*
 * Dialog click handler that only resets AppState.menuEnabled to AppState.menuEnabledDefault.
 */
package app.core;

import android.content.DialogInterface;

import org.galletor.ace.MainActivity;

public class ResetClickListener implements DialogInterface.OnClickListener {
    public ResetClickListener(MainActivity owner) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
