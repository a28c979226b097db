/*
 * On cancel, reopens the activity's main dialog if one exists and no playlist URL has been set
 * yet, so cancelling brings that prompt back while the URL is empty; the menu flag is restored
 * either way.
 */
package app.core;

import android.content.DialogInterface;

import org.galletor.ace.MainActivity;

public final class MainCancelListener implements DialogInterface.OnCancelListener
{
    public final MainActivity activity;
    
    public MainCancelListener ( MainActivity activity )
    {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel ( DialogInterface dialogInterface )
    {
        MainActivity activity = this.activity;
        if ( activity.dialog != null && AppState.playlistUrl.isEmpty ( ) )
        {
            activity.dialog.show ( );
        }
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
