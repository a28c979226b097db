package app.core;

import java.util.ArrayList;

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
        // FilePickerDismissListener restores menuEnabled and blocked when the picker closes.
        AppState.menuEnabled      = false;
        ArrayList<String> extensions = new ArrayList<>();
        extensions.add("m3u");
        extensions.add("pls");
        c.c.a.a_2 properties = new c.c.a.a_2();
        properties.b  = activity.getString(R.string.filepicker_storage_internal);
        properties.a = activity.getString(R.string.dialog_title_filepicker);
        // The dialog is built only for a live activity. pendingAction is cleared either way.
        if (AppUtils.isActivityAlive(activity)) {
            int[] colors = activity.getResources().getIntArray(R.array.filepicker_theme);
            c.c.a.k.a_2 builder = new c.c.a.k.a_2();
            builder.a = activity.getFragmentManager();
            builder.n = false;
            builder.t = true;
            builder.s = extensions;
            builder.e = false;
            builder.b = true;
            builder.c = false;
            builder.f = true;
            builder.g = false;
            builder.h = false;
            builder.i = false;
            builder.j = false;
            builder.k = false;
            builder.p = properties;
            builder.r = 0;
            builder.d = 2.0f;
            builder.l = false;
            builder.m = false;
            builder.o = "file";
            // Falls back to the default_light palette when there are no theme colours.
            if (colors == null) {
                builder.q = activity.getResources().getIntArray(R.array.default_light);
            } else {
                builder.q = colors;
            }
            c.c.a.e_2 dialog = new c.c.a.e_2(activity, builder);
            AppState.menuEnabled = false;
            activity.blocked = true;
            // The listeners are static fields, so they are shared by every picker, and opening a
            // new one replaces them. They are set before dialog.a() runs.
            c.c.a.e_2.d = new FilePickerCallback(activity);
            c.c.a.e_2.c_4 = new FilePickerErrorListener(activity);
            dialog.a();
        }
        activity.pendingAction = null;
    }
}
