package app.core;

import android.content.DialogInterface;

import java.net.CookieManager;

import org.galletor.ace.MainActivity;

/**
 * Shared instance: cancels the dialog, then restores menuEnabled to its default.
 */
public final class CancelResetClickListener
implements DialogInterface.OnClickListener {
    public static final CancelResetClickListener instance = new CancelResetClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        CookieManager cookieManager = MainActivity.cookieManager;
        // cancel() fires any attached OnCancelListener before the flag is reset.
        dialogInterface.cancel();
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
