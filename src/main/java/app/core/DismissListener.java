/*
 * Shared stateless dialog button listener that cancels the dialog, which also fires any cancel
 * listener set on it.
 */
package app.core;

import android.content.DialogInterface;


public final class DismissListener implements DialogInterface.OnClickListener {
    public static final DismissListener INSTANCE = new DismissListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
