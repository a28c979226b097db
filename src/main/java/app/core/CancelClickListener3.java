package app.core;

import android.content.DialogInterface;


/**
 * Shared instance that cancels the dialog but leaves menuEnabled unchanged.
 */
public final class CancelClickListener3
implements DialogInterface.OnClickListener {
    public static final CancelClickListener3 instance = new CancelClickListener3();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.cancel();
    }
}
