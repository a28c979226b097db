/*
 * Button listener that cancels its dialog, which runs any cancel listener set on it; one shared
 * stateless instance.
 */
package app.core;

import android.content.DialogInterface;


public final class DialogCancelClickListener implements DialogInterface.OnClickListener {
    public static final DialogCancelClickListener instance = new DialogCancelClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
