package app.core;

import android.content.DialogInterface;


/**
 * Click listener that cancels the dialog and restores the menu flag.
 *
 * Implements the {@link android.content.DialogInterface.OnClickListener}
 * interface.
 */
public final class CancelClickListener4 implements DialogInterface.OnClickListener {

    /**
     * The listener has no state, so one shared instance serves every dialog.
     */
    public static final CancelClickListener4 INSTANCE = new CancelClickListener4();

    /**
     * Handles the click event on the dialog button.
     *
     * @param dialog The dialog that received the click.
     * @param which The button that was clicked.
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // Cancelling also runs the dialog's cancel listener, if one is set, before the flag below
        // is restored.
        dialog.cancel(); // Dismiss the dialog.
        AppState.menuEnabled = AppState.menuEnabledDefault; // Restore the previous state of the UI menu enable flag.
    }
}
