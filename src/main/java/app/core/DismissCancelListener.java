/*
 * Shared dialog button listener that cancels the dialog it belongs to.
 */
package app.core;

import android.content.DialogInterface;


public final class DismissCancelListener implements DialogInterface.OnClickListener {
    public static final DismissCancelListener instance = new DismissCancelListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
