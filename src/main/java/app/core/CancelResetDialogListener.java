package app.core;

import android.content.DialogInterface;

import java.net.CookieManager;

import org.galletor.ace.MainActivity;

/**
 * Shared instance: cancels the dialog, then restores menuEnabled to its default.
 */
public final class CancelResetDialogListener
implements DialogInterface.OnClickListener {
    public static final CancelResetDialogListener instance = new CancelResetDialogListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        CookieManager cookieManager = MainActivity.cookieManager;
        // Cancelling fires any OnCancelListener first; the flag reset comes after.
        dialogInterface.cancel();
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
