/*
 * Shared stateless button handler that only cancels its dialog, leaving any reset to the dialog's
 * cancel listener.
 */
package app.core;

import android.content.DialogInterface;

public final class PlayerCancelClickListener implements DialogInterface.OnClickListener
{
    public static final PlayerCancelClickListener instance = new PlayerCancelClickListener ();
    
    @Override
    public final void onClick ( DialogInterface dialogInterface, int i )
    {
        dialogInterface.cancel ();
    }
}
