package app.core;

import android.content.DialogInterface;

import org.galletor.ace.MainActivity;

public final class ChannelRenameClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String channelName;

    public ChannelRenameClickListener(MainActivity activity, String channelName) {
        this.activity = activity;
        this.channelName = channelName;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The playlist file picker receives the name.
        activity.runWithStoragePermission(new OpenPlaylistPickerTask(activity, channelName));
        // The menu is restored on click, whether or not the picker has opened yet.
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
