/*
 * A single stateless dialog button listener that cancels whichever dialog was clicked, so one
 * shared INSTANCE serves every dialog.
 */
package app.core;

import android.content.DialogInterface;


public final class CancelClickListener implements DialogInterface.OnClickListener {
    public static final CancelClickListener INSTANCE;

    static {
        INSTANCE = new CancelClickListener();
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }
}
