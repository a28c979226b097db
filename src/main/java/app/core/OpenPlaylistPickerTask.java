package app.core;

import java.util.ArrayList;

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
        // The menu stays disabled until PlaylistFileListener or the picker's close listener
        // restores it.
        AppState.menuEnabled = false;
        ArrayList<String> extensions = new ArrayList<>();
        // Only .m3u and .m3u8 files are offered in the picker.
        extensions.add("m3u");
        extensions.add("m3u8");
        c.c.a.a_2 labels = new c.c.a.a_2();
        labels.b = activity.getString(R.string.filepicker_storage_internal);
        labels.a = activity.getString(R.string.dialog_title_filepicker);
        if (AppUtils.isActivityAlive(activity)) {
            int[] theme = activity.getResources().getIntArray(R.array.filepicker_theme);
            c.c.a.k.a_2 config = new c.c.a.k.a_2();
            config.a = activity.getFragmentManager();
            config.n = false;
            config.t = true;
            config.s = extensions;
            config.e = false;
            config.b = true;
            config.c = false;
            config.f = true;
            config.g = false;
            config.h = false;
            config.i = false;
            config.j = false;
            config.k = false;
            config.p = labels;
            config.r = 0;
            config.d = 2.0F;
            config.l = false;
            config.m = false;
            config.o = "file";
            // Falls back to the default light theme when no picker theme array is found.
            if (theme == null) {
                config.q = activity.getResources().getIntArray(R.array.default_light);
            } else {
                config.q = theme;
            }
            c.c.a.e_2 picker = new c.c.a.e_2(activity, config);
            AppState.menuEnabled = false;
            activity.blocked = true;
            // These listeners are static fields on the picker class, so they are set just before
            // showing; each new picker replaces the previous ones.
            c.c.a.e_2.d = new PickerCloseListener(activity);
            c.c.a.e_2.c_4 = new PlaylistFileListener(activity, name);
            picker.a();
        }
        // Cleared whether or not the picker was shown, so the task never runs twice.
        activity.pendingTask = null;
    }
}
