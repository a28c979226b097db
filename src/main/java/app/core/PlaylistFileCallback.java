package app.core;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import app.util.ErrorLogger;
import com.codekidlabs.storagechooser.StorageChooser;

public final class PlaylistFileCallback implements StorageChooser.OnSelectListener {
    public PlaylistFileCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final MainActivity activity;

    @Override
    public final void onSelect(String path) {
        MainActivity mainActivity = this.activity;
        // For example, "/sdcard/lists/Jazz.M3U" gives name "Jazz.M3U" and extension "M3U", which
        // is accepted. A name with no dot, such as "Jazz", uses the whole name as its extension
        // and is rejected.
        String name = path.substring(path.lastIndexOf("/") + 1);
        String filExt = name.substring(name.lastIndexOf(".") + 1);
        if (filExt.equalsIgnoreCase("m3u") || filExt.equalsIgnoreCase("pls")) {
            String url = ErrorLogger.concat("file://", path);
            try {
                mainActivity.addRadio(name, url);
            } catch (Exception e) {
                ErrorLogger.logError(e, ErrorLogger.newMessage("Error adding playlist from file: "), true);
            }
        } else {
            mainActivity.showToastText(mainActivity.getString(R.string.toast_wrong_extension, filExt), true, true);
        }
        // These are reset on every outcome, so the menu and the file picker become usable again.
        AppState.menuEnabled = AppState.menuEnabledDefault;
        mainActivity.filePickerOpen = false;
    }
}
