package app.core;

import android.content.DialogInterface;


/**
 * Shared stateless listener. Use instance instead of creating new objects.
 */
public final class CancelClickListener6 implements DialogInterface.OnClickListener {
    public static final CancelClickListener6 instance = new CancelClickListener6();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Cancelling also runs any OnCancelListener set on the dialog.
        dialog.cancel();
    }
}
