package app.core;

import android.content.DialogInterface;

import java.net.CookieManager;

import org.galletor.ace.MainActivity;

/**
 * Shared instance. Dismissal also follows a cancel, so menuEnabled returns to its default either
 * way.
 */
public final class ResetFlagOnDismissListener
implements DialogInterface.OnDismissListener {
    public static final ResetFlagOnDismissListener instance = new ResetFlagOnDismissListener();

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        CookieManager cookieManager = MainActivity.cookieManager;
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
