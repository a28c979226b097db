/*
 * Shared button handler that cancels its dialog, so any cancel listener fires, and then restores
 * the menu flag to its default.
 */
package app.core;

import android.content.DialogInterface;

public final class DialogDismissClickListener implements DialogInterface.OnClickListener
{
    public static final DialogDismissClickListener instance = new DialogDismissClickListener ();
    
    @Override
    public final void onClick ( DialogInterface dialogInterface, int i )
    {
        dialogInterface.cancel ();
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
