package app.core;

import android.content.DialogInterface;

import java.net.CookieManager;

import org.galletor.ace.MainActivity;

/**
 * Shared stateless button listener.
 */
public final class CancelDialogListener implements DialogInterface.OnClickListener {
    public static final CancelDialogListener INSTANCE = new CancelDialogListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CookieManager cookieManager = MainActivity.cookieManager;
        // cancel() rather than dismiss() so the dialog's cancel listener also runs.
        dialogInterface.cancel();
    }
}
