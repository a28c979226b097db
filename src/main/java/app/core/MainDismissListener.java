/*
 * When its dialog is cancelled, shows the activity's no-channels toast; unlike the other cancel
 * listeners here it leaves the menu flag alone.
 */
package app.core;

import android.content.DialogInterface;

import org.galletor.ace.MainActivity;

public final class MainDismissListener implements DialogInterface.OnCancelListener
{
    public final MainActivity activity;
    
    public MainDismissListener ( MainActivity activity )
    {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel ( DialogInterface dialogInterface )
    {
        activity.showNoChannelsToast ( );
    }
}
