package app.core;

import android.content.DialogInterface;

import java.net.CookieManager;

import org.galletor.ace.MainActivity;

/**
 * Shared listener that only restores the default menu state. It neither dismisses nor cancels the
 * dialog.
 */
public final class ResetSelectionClickListener implements DialogInterface.OnClickListener {
    public static final ResetSelectionClickListener instance = new ResetSelectionClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Reads MainActivity's static state so that it is initialised
        CookieManager cookieManager = MainActivity.cookieManager;
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
