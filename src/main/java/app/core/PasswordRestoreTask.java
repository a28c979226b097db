/*
 * Runnable that writes a kept password back into AppState.unlockPassword, clears AppState.unlocked
 * and then has the activity's mainFragment rebuild its rows.
 */
package app.core;

import org.galletor.ace.MainActivity;

public final class PasswordRestoreTask implements Runnable {
    public final MainActivity activity;
    public final String password;

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // Stored as given, null included; nothing here checks the value.
        String value = this.password;
        // The password is put back and the lock closes before the main fragment refreshes.
        AppState.unlockPassword = value;
        AppState.unlocked = false;
        activity.mainFragment.buildRows();
    }

    public PasswordRestoreTask(MainActivity activity, String password) {
        this.activity = activity;
        this.password = password;
    }
}
