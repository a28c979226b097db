/*
 * On confirm, this marks the surface as in use and tested, saves settings and restores the default
 * menu state. Unlike RestartCancelListener, it schedules no UI task or PiP setup.
 */
package app.core;

import android.content.DialogInterface;

import org.galletor.ace.MainActivity;

public final class ResumeConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity.PipListener owner;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.PipListener pipListener = this.owner;
        AppState.useSurface = true;
        AppState.surfaceTested = true;
        pipListener.activity.saveSettings();
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }

    public ResumeConfirmListener(MainActivity.PipListener dialog) {
        this.owner = dialog;
    }
}
