package app.core;

import android.content.DialogInterface;

import java.net.CookieManager;

import org.galletor.ace.MainActivity;

/**
 * A shared, stateless instance. Cancelling the dialog restores menuEnabled to its default.
 */
public final class ResetFlagOnCancelListener
implements DialogInterface.OnCancelListener {
    public static final ResetFlagOnCancelListener instance = new ResetFlagOnCancelListener();

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        CookieManager cookieManager = MainActivity.cookieManager;
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
