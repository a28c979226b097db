package app.core;

import android.content.DialogInterface;

public final class CancelClickListener2 implements DialogInterface.OnClickListener {
    /**
     * Stateless, so one shared instance serves all dialogs.
     */
    public static final CancelClickListener2 INSTANCE = new CancelClickListener2();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // cancel() rather than dismiss() so the dialog's OnCancelListener also runs.
        dialogInterface.cancel();
    }
}
