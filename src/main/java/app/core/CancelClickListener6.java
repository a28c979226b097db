package app.core;

import android.content.DialogInterface;

import java.net.CookieManager;

import org.galletor.ace.MainActivity;

/**
 * Shared stateless listener. Use instance instead of creating new objects.
 */
public final class CancelClickListener6 implements DialogInterface.OnClickListener {
    public static final CancelClickListener6 instance = new CancelClickListener6();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Reads MainActivity's static state so that it is initialised
        CookieManager cookieManager = MainActivity.cookieManager;
        // Cancelling also runs any OnCancelListener set on the dialog.
        dialog.cancel();
    }
}
