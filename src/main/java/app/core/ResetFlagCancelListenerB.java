package app.core;

import android.content.DialogInterface;

/**
 * Cancelling the dialog puts the menu flag back to its default value.
 */
public final class ResetFlagCancelListenerB implements DialogInterface.OnCancelListener
{
    public static final ResetFlagCancelListenerB instance = new ResetFlagCancelListenerB ();
    
    @Override
    public final void onCancel ( DialogInterface dialogInterface )
    {
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
