/*
 * Opens a StorageChooser dialog that shows only m3u and pls files, allows custom paths and uses
 * localized labels. While the dialog is open, the menu is disabled and activity.filePickerOpen is
 * true. ResetStateCallback handles a cancel and PlaylistFileCallback handles a chosen file. If the
 * activity is no longer alive, the menu is restored instead. activity.pendingAction is cleared on
 * both paths.
 */
package app.core;

import java.util.ArrayList;

import com.codekidlabs.storagechooser.Content;
import com.codekidlabs.storagechooser.StorageChooser;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

/**
 * Launches the file-picker dialog for playlist files.
 */
public final class FilePickerLaunchTask implements Runnable {
    public final MainActivity activity;

    public FilePickerLaunchTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // FilePickerDismissListener restores menuEnabled and filePickerOpen when the picker closes.
        AppState.menuEnabled      = false;
        ArrayList<String> extensions = new ArrayList<>();
        extensions.add("m3u");
        extensions.add("pls");
        Content properties = new Content();
        properties.setInternalStorageText(activity.getString(R.string.filepicker_storage_internal));
        properties.setOverviewHeading(activity.getString(R.string.dialog_title_filepicker));
        // The dialog is built and shown only for a live activity; otherwise only the menu state is
        // reset.
        if (AppUtils.isActivityAlive(activity)) {
            StorageChooser.Builder builder = new StorageChooser.Builder();
            builder.withActivity(activity);
            builder.customFilter(extensions);
            builder.allowCustomPath(true);
            builder.withContent(properties);
            StorageChooser dialog = builder.build();
            AppState.menuEnabled = false;
            activity.filePickerOpen = true;
            // The listeners are set before dialog.show() runs.
            dialog.setOnCancelListener(new ResetStateCallback(activity));
            dialog.setOnSelectListener(new PlaylistFileCallback(activity));
            dialog.show();
        } else {
            AppState.menuEnabled = AppState.menuEnabledDefault;
        }
        // Cleared whether or not the dialog opened.
        activity.pendingAction = null;
    }
}
