/*
 * Runs when the storage picker is cancelled: it returns the menu to its default enabled state and
 * clears activity.filePickerOpen, undoing what the picker launch set.
 */
package app.core;

import org.galletor.ace.MainActivity;
import com.codekidlabs.storagechooser.StorageChooser;

public final class FilePickerDismissListener implements StorageChooser.OnCancelListener {
    public final MainActivity activity;

    public FilePickerDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        AppState.menuEnabled = AppState.menuEnabledDefault;
        activity.filePickerOpen = false;
    }
}
