package app.core;

import android.content.DialogInterface;

import java.net.CookieManager;

import org.galletor.ace.MainActivity;

/**
 * Shared stateless listener. Its only effect is cancelling the clicked dialog.
 */
public final class DismissCancelListener implements DialogInterface.OnClickListener {
    public static final DismissCancelListener instance = new DismissCancelListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Reads MainActivity's static state so that it is initialised
        CookieManager cookieManager = MainActivity.cookieManager;
        dialog.cancel();
    }
}
