package app.core;

import android.content.DialogInterface;


public final class CancelDialogClickListener2 implements DialogInterface.OnClickListener {
    /**
     * Stateless shared instance. cancel() also fires the dialog's own cancel listener.
     */
    public static final CancelDialogClickListener2 instance = new CancelDialogClickListener2();

    public CancelDialogClickListener2() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
