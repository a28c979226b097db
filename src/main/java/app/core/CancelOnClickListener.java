package app.core;

import android.content.DialogInterface;

import java.net.CookieManager;

import org.galletor.ace.MainActivity;

/**
 * Shared stateless button listener.
 */
public final class CancelOnClickListener implements DialogInterface.OnClickListener {
    public static final CancelOnClickListener INSTANCE = new CancelOnClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        CookieManager cookieManager = MainActivity.cookieManager;
        // cancel() rather than dismiss() so the dialog's cancel listener also runs.
        dialogInterface.cancel();
    }
}
