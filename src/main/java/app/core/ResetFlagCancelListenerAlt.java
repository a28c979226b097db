package app.core;

import android.content.DialogInterface;

/**
 * Cancelling the dialog puts the menu flag back to its default value.
 */
public final class ResetFlagCancelListenerAlt implements DialogInterface.OnCancelListener
{
    public static final ResetFlagCancelListenerAlt instance = new ResetFlagCancelListenerAlt ();
    
    @Override
    public final void onCancel ( DialogInterface dialogInterface )
    {
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
