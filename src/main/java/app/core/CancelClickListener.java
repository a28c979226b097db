package app.core;

import android.content.DialogInterface;

import java.net.CookieManager;

import org.galletor.ace.MainActivity;

public final class CancelClickListener implements DialogInterface.OnClickListener {
    /**
     * Holds no state, so one shared instance serves every dialog.
     */
    public static final CancelClickListener INSTANCE;

    static {
        INSTANCE = new CancelClickListener();
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        CookieManager cookieManager = MainActivity.cookieManager;
        // cancel() rather than dismiss(), so any cancel listener on the dialog also runs.
        dialogInterface.cancel();
    }
}
