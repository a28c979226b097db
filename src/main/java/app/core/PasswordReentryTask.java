package app.core;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

/**
 * Asks the user to re-enter the unlock password.
 */
public final class PasswordReentryTask implements Runnable {
    public final MainActivity activity;
    public final Runnable onSuccess;
    public final String password;
    public final Runnable onCancel;

    public PasswordReentryTask(MainActivity activity, Runnable onSuccess, String password, Runnable onCancel) {
        this.activity = activity;
        this.onSuccess = onSuccess;
        this.password = password;
        this.onCancel = onCancel;
    }

    @Override
    public void run() {
        // The current AppState.unlockPassword is captured now and cleared, so the second entry is
        // stored too. PasswordConfirmTask compares both and restores password on a mismatch.
        PasswordConfirmTask confirmTask = new PasswordConfirmTask(activity, AppState.unlockPassword, onSuccess, password);
        AppState.unlockPassword = "";
        activity.showInputDialog(
                activity,
                activity.getString(R.string.dialog_title_re_enter_unlock_password),
                "",
                confirmTask,
                onCancel
        );
    }
}
