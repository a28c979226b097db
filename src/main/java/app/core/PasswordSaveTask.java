/*
 * Stores password as the unlock password, sets the app back to locked and refreshes the main
 * fragment's row items so they reflect the locked state.
 */
package app.core;

import org.galletor.ace.MainActivity;

public final class PasswordSaveTask implements Runnable {
    public final MainActivity activity;
    public final String password;

    public PasswordSaveTask(MainActivity activity, String password) {
        this.activity = activity;
        this.password = password;
    }

    @Override
    public void run() {
        AppState.unlockPassword = password;
        AppState.unlocked = false;
        activity.mainFragment.notifyRowItems();
    }
}
