/*
 * Runnable that clears a MainActivity's unlock password by calling setUnlockPassword with null,
 * reading the shared AppState.unlocked flag at run time.
 */
package app.core;

import java.util.Objects;

import org.galletor.ace.MainActivity;

public final class PasswordChangeTask implements Runnable {
    public final MainActivity activity;

    public PasswordChangeTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        // A null activity throws NullPointerException here, before the flag is read.
        Objects.requireNonNull(activity);
        // Does something only while unlocked. Otherwise it is a no-op.
        if (AppState.unlocked) activity.setUnlockPassword(null);
    }
}
