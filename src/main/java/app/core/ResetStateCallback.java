package app.core;

import org.galletor.ace.MainActivity;

/**
 * Resets the menu to its default state and clears the activity's blocked flag.
 */
public final class ResetStateCallback implements c.c.a.e_2.a_2 {
    public final MainActivity activity;

    public ResetStateCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void a() {
        MainActivity activity = this.activity;
        Settings.menuEnabled = Settings.menuEnabledDefault;
        activity.blocked = false;
    }
}
