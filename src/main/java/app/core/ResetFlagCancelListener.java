/*
 * Shared cancel listener whose only effect is to put the menu flag back to its default value.
 */
package app.core;

import android.content.DialogInterface;

public final class ResetFlagCancelListener implements DialogInterface.OnCancelListener
{
    public static final ResetFlagCancelListener instance = new ResetFlagCancelListener ();
    
    @Override
    public final void onCancel ( DialogInterface dialogInterface )
    {
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
