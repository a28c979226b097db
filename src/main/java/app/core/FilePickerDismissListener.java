package app.core;

import org.galletor.ace.MainActivity;

/**
 * Undoes what FilePickerLaunchTask set when the picker opened.
 */
public final class FilePickerDismissListener implements c.c.a.e_2.a_2 {
    public final MainActivity activity;

    public FilePickerDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a() {
        AppState.menuEnabled = AppState.menuEnabledDefault;
        activity.blocked = false;
    }
}
