package app.core;

import android.content.DialogInterface;


/**
 * Shared instance that cancels the dialog. Unlike CancelDialogClick, it leaves the menu flag
 * unchanged.
 */
public final class DismissClickListener2 implements DialogInterface.OnClickListener {
    public static final DismissClickListener2 INSTANCE = new DismissClickListener2();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
