package app.core;

import android.content.DialogInterface;

/**
 * Cancelling the dialog puts the menu flag back to its default value.
 */
public final class ResetFlagCancelListenerC implements DialogInterface.OnCancelListener
{
    public static final ResetFlagCancelListenerC instance = new ResetFlagCancelListenerC ();
    
    @Override
    public final void onCancel ( DialogInterface dialogInterface )
    {
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
