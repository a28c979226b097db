package app.core;

import android.content.DialogInterface;

import java.net.CookieManager;

import org.galletor.ace.MainActivity;

public final class ResetOnCancelListener implements DialogInterface.OnCancelListener {
    public static final ResetOnCancelListener INSTANCE = new ResetOnCancelListener();

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        CookieManager cookieManager = MainActivity.cookieManager;
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
