/*
 * Opens a storage file picker limited to m3u and m3u8 files, for adding a playlist under the given
 * name. It disables the menu, labels the picker from string resources, and shows it only while the
 * activity is alive, setting filePickerOpen. A selection goes to PlaylistFileListener and a cancel
 * to FilePickerDismissListener. pendingAction is cleared whether or not the picker was shown.
 */
package app.core;

import java.util.ArrayList;

import com.codekidlabs.storagechooser.Content;
import com.codekidlabs.storagechooser.StorageChooser;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class OpenPlaylistPickerTask implements Runnable {
    public final MainActivity activity;
    public final String name;

    public OpenPlaylistPickerTask(MainActivity mainActivity, String name) {
        this.activity = mainActivity;
        this.name = name;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        String name = this.name;
        AppState.menuEnabled = false;
        ArrayList<String> extensions = new ArrayList<>();
        extensions.add("m3u");
        extensions.add("m3u8");
        Content labels = new Content();
        labels.setInternalStorageText(activity.getString(R.string.filepicker_storage_internal));
        labels.setOverviewHeading(activity.getString(R.string.dialog_title_filepicker));
        // If the activity is gone, no picker appears and menuEnabled stays false from the earlier
        // assignment.
        if (AppUtils.isActivityAlive(activity)) {
            StorageChooser.Builder config = new StorageChooser.Builder();
            config.withActivity(activity);
            config.customFilter(extensions);
            config.allowCustomPath(true);
            config.withContent(labels);
            StorageChooser picker = config.build();
            AppState.menuEnabled = false;
            activity.filePickerOpen = true;
            // These listeners are set just before showing.
            picker.setOnCancelListener(new FilePickerDismissListener(activity));
            picker.setOnSelectListener(new PlaylistFileListener(activity, name));
            picker.show();
        }
        activity.pendingAction = null;
    }
}
