package app.core;

import android.content.DialogInterface;

import java.net.CookieManager;

import org.galletor.ace.MainActivity;

/**
 * Shared instance that cancels the dialog. Unlike CancelDialogClick, it leaves the menu flag
 * unchanged.
 */
public final class DismissClickListener2 implements DialogInterface.OnClickListener {
    public static final DismissClickListener2 INSTANCE = new DismissClickListener2();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CookieManager cookieManager = MainActivity.cookieManager;
        dialogInterface.cancel();
    }
}
