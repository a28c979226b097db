/*
 * Dialog button handler that cancels the dialog it is attached to. It holds no state, so the one
 * static instance serves every dialog.
 */
package app.core;

import android.content.DialogInterface;

/** Cancels the dialog. */
public final class CancelDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * A single shared instance; it keeps nothing between clicks.
     */
    public static final CancelDialogClickListener instance = new CancelDialogClickListener();

    @Override
    public void onClick(DialogInterface dialog, int ignore) {
        dialog.cancel();
    }
}
