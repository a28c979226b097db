/*
 * On cancel of a dialog, restores the menu flag to its default and then runs the optional
 * callback; a null callback only restores the flag.
 */
package app.core;

import android.content.DialogInterface;

public final class CancelRunnableListener implements DialogInterface.OnCancelListener
{
    public final Runnable callback;
    
    public CancelRunnableListener ( Runnable callback )
    {
        this.callback = callback;
    }
    
    @Override
    public final void onCancel ( DialogInterface dialogInterface )
    {
        Runnable callback = this.callback;
        AppState.menuEnabled = AppState.menuEnabledDefault;
        if ( callback != null )
        {
            callback.run ( );
        }
    }
}
