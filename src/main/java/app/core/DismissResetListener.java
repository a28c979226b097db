package app.core;

import android.content.DialogInterface;

import java.net.CookieManager;

import org.galletor.ace.MainActivity;

/**
 * A single shared instance without state; it restores the default menu state whenever a dialog is
 * dismissed.
 */
public final class DismissResetListener implements DialogInterface.OnDismissListener {
    public static final DismissResetListener instance = new DismissResetListener();

    @Override
    public final void onDismiss(DialogInterface dialog) {
        CookieManager cookieManager = MainActivity.cookieManager;
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
