package app.core;

import android.content.DialogInterface;

import java.util.List;
import java.util.Objects;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class MainActivityCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public MainActivityCancelListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        MainActivity mainActivity = this.activity;
        Objects.requireNonNull(mainActivity);
        dialogInterface.dismiss();
        // While a playlist load is pending, the empty-channel check is skipped. With no channels,
        // the prompt dialog is shown and the return skips the reset below, so playlistDialogShown and
        // menuEnabled stay as they were.
        if (!AppState.loadPlaylistPending) {
            List<Channel> channels = ChannelList.channels;
            if (channels == null || channels.isEmpty()) {
                mainActivity.showPlaylistDialog(mainActivity.getString(R.string.toast_add_playlist_to_continue), true);
                return;
            }
        }
        mainActivity.playlistDialogShown = false;
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
