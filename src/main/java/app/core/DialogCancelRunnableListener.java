package app.core;

import android.content.DialogInterface;

import java.net.CookieManager;

import org.galletor.ace.MainActivity;

/**
 * On cancel, restores the menu flag and then runs an optional action.
 */
public final class DialogCancelRunnableListener
implements DialogInterface.OnCancelListener {
    public final Runnable action;

    public DialogCancelRunnableListener(Runnable runnable) {
        this.action = runnable;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        Runnable runnable = this.action;
        CookieManager cookieManager = MainActivity.cookieManager;
        // The flag is reset first, so the action already sees the default value.
        AppState.menuEnabled = AppState.menuEnabledDefault;
        if (runnable != null) {
            runnable.run();
        }
    }
}
