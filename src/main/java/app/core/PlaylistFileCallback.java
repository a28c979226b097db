package app.core;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class PlaylistFileCallback implements c.c.a.e_2.c_2 {
    public PlaylistFileCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final MainActivity activity;

    @Override
    public final void a(String str) {
        MainActivity mainActivity = this.activity;
        String name = str.substring(str.lastIndexOf("/") + 1);
        String filExt = name.substring(name.lastIndexOf(".") + 1);
        if (filExt.equalsIgnoreCase("m3u") || filExt.equalsIgnoreCase("pls")) {
            String url = c.a.b.a.a_2.j("file://", str);
            try {
                mainActivity.addRadio(name, url);
            } catch (Exception e) {
                c.a.b.a.a_2.B(e, c.a.b.a.a_2.u("Error adding playlist from file: "), true);
            }
        } else {
            mainActivity.showToastText(mainActivity.getString(R.string.toast_wrong_extension, filExt), true, true);
        }
        // Both flags are reset on every path, so the menu and the activity unblock after any
        // choice.
        AppState.menuEnabled = AppState.menuEnabledDefault;
        mainActivity.blocked = false;
    }
}
