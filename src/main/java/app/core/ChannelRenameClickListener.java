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
        // ActionTask receives the channel name.
        activity.runWithStoragePermission(new ActionTask(activity, channelName));
        // The menu is restored on click, whether or not ActionTask has run yet.
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
