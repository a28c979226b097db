/*
 * On a dialog cancel, this records that the surface is not used and has been tested. It then
 * schedules a UI task and, after a 1000 ms delay, a PipSetupRunnable. Finally it saves settings
 * and restores the default menu state.
 */
package app.core;

import android.content.DialogInterface;

import org.galletor.ace.MainActivity;

public final class RestartCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity.PipListener owner;

    @Override
    public final void onCancel(DialogInterface dialog) {
        MainActivity.PipListener pipListener = this.owner;
        AppState.useSurface = false;
        AppState.surfaceTested = true;
        pipListener.activity.scheduleUiTask(false, false);
        pipListener.activity.pipScheduler.scheduleDelayed(pipListener.activity, new PipSetupRunnable(pipListener), 1000L);
        // Saving comes after the flags change, so the saved settings hold useSurface false and
        // surfaceTested true.
        pipListener.activity.saveSettings();
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }

    public RestartCancelListener(MainActivity.PipListener dialog) {
        this.owner = dialog;
    }
}
