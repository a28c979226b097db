package app.core;

import android.content.DialogInterface;

import java.net.CookieManager;

import org.galletor.ace.MainActivity;

/**
 * Shared stateless instance. It cancels the dialog and restores the menu flag to its default.
 */
public final class CancelDialogClick implements DialogInterface.OnClickListener {
    public static final CancelDialogClick INSTANCE = new CancelDialogClick();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CookieManager cookieManager = MainActivity.cookieManager;
        dialogInterface.cancel();
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
