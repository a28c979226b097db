package app.core;

import org.galletor.ace.MainActivity;
import com.codekidlabs.storagechooser.StorageChooser;

/**
 * Resets the menu to its default state and clears the activity's filePickerOpen flag.
 */
public final class ResetStateCallback implements StorageChooser.OnCancelListener {
    public final MainActivity activity;

    public ResetStateCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel() {
        MainActivity activity = this.activity;
        AppState.menuEnabled = AppState.menuEnabledDefault;
        activity.filePickerOpen = false;
    }
}
