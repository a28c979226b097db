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
        // 初始化MainActivity实例
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        MainActivity mainActivity = this.activity;
        Objects.requireNonNull(mainActivity);
        dialogInterface.dismiss();
        // While a playlist load is pending, the empty-channel check is skipped. With no channels,
        // the prompt dialog is shown and the return skips the reset below, so favoritesOnly and
        // menuEnabled stay as they were.
        if (!AppState.loadPlaylistPending) {
            // 检查频道列表是否为空
            List<Channel> channels = ChannelList.channels;
            if (channels == null || channels.isEmpty()) {
                mainActivity.showPlaylistDialog(mainActivity.getString(R.string.toast_add_playlist_to_continue), true);
                // 显示提醒添加播放列表的对话框
                return;
            }
        }
        mainActivity.favoritesOnly = false;
        // 重置状态
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
