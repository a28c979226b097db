package app.core;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

/**
 * Checks AppState.unlockPassword against password without regard to case. A null password never
 * matches.
 */
public final class PasswordConfirmTask implements Runnable {
    public final MainActivity activity;
    public final String password;
    public final Runnable onSuccess;
    public final String newPassword;

    public PasswordConfirmTask(MainActivity activity, String password, Runnable onSuccess, String newPassword) {
        this.activity = activity;
        this.password = password;
        this.onSuccess = onSuccess;
        this.newPassword = newPassword;
    }

    @Override
    public void run() {
        // On a match, unlockAttempts is reset, then a backup and a settings save run before onSuccess.
        // On a mismatch, newPassword is written back.
        if (AppState.unlockPassword.equalsIgnoreCase(password)) {
            activity.showToastText(activity.getString(R.string.toast_password_set), false, true);
            AppState.unlockAttempts = 0;
            activity.saveBackup(true, true, null);
            activity.saveSettings();
            if (onSuccess != null) onSuccess.run();
        } else {
            AppState.unlockPassword = newPassword;
            activity.showToastText(activity.getString(R.string.toast_password_mismatch), false, true);
        }
        // Runs on both outcomes.
        AppState.unlocked = false;
        activity.mainFragment.notifyRowItems();
    }
}
