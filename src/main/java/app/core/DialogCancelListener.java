package app.core;

import android.content.DialogInterface;


/**
 * Click listener that cancels the dialog.
 *
 * Implements the {@link android.content.DialogInterface.OnClickListener}
 * interface.
 */
public final class DialogCancelListener implements DialogInterface.OnClickListener {

    /**
     * The listener has no state, so one instance is shared. Unlike the other cancel listeners, it
     * leaves menuEnabled unchanged.
     */
    public static final DialogCancelListener INSTANCE = new DialogCancelListener();

    /**
     * Handles the click event on the dialog button.
     *
     * @param dialog The dialog that received the click.
     * @param which The button that was clicked (e.g., BUTTON_POSITIVE).
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        dialog.cancel(); // Dismiss the dialog.
    }
}
