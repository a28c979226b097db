package app.core;

import android.content.DialogInterface;


/**
 * Click listener that restores the menu flag and cancels the dialog.
 *
 * Implements the {@link android.content.DialogInterface.OnClickListener}
 * interface.
 */
public final class OkClickListener implements DialogInterface.OnClickListener {

    /**
     * The listener has no state, so one shared instance serves every dialog.
     */
    public static final OkClickListener INSTANCE = new OkClickListener();

    /**
     * Handles the click event on the dialog button.
     *
     * @param dialog The dialog that received the click.
     * @param which The button that was clicked (e.g., BUTTON_POSITIVE).
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        AppState.menuEnabled = AppState.menuEnabledDefault; // Restore the previous state of the UI menu enable flag.
        // The flag is restored first, so any cancel listener already sees the restored value.
        dialog.cancel(); // Dismiss the dialog.
    }
}
