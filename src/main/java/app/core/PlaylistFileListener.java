package app.core;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

import app.util.ErrorLogger;
import com.codekidlabs.storagechooser.StorageChooser;

public final class PlaylistFileListener implements StorageChooser.OnSelectListener {
    public final MainActivity activity;
    public final String name;

    public PlaylistFileListener(MainActivity mainActivity, String name) {
        this.activity = mainActivity;
        this.name = name;
    }

    @Override
    public final void onSelect(String path) {
        MainActivity mainActivity = this.activity;
        String playlistName = this.name;
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        // The extension is the text after the last dot, or the whole file name when there is no
        // dot. For example, "list" is rejected, while "tv.M3U8" gives "M3U8" and passes.
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        if (extension.toLowerCase().startsWith("m3u")) {
            String url = ErrorLogger.concat("file://", path);
            try {
                mainActivity.addPlaylist(fileName, url, playlistName.isEmpty(), mainActivity.renamePlaylist(playlistName, url));
            } catch (Exception e) {
                ErrorLogger.logError(e, ErrorLogger.newMessage("Error adding playlist from file: "), true);
            }
        } else {
            mainActivity.showToastText(mainActivity.getString(R.string.toast_wrong_extension, extension), true, true);
        }
        // Both branches clear the menu and filePickerOpen flags set when the picker opened.
        AppState.menuEnabled = AppState.menuEnabledDefault;
        mainActivity.filePickerOpen = false;
    }
}
