/*
 * Stateless dialog button handler that cancels the clicked dialog; the one static instance is
 * shared by all callers.
 */
package app.core;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener instance = new DismissClickListener();
    @Override
    public void onClick(DialogInterface dialog, int ignore) {
        dialog.cancel();
    }
}
