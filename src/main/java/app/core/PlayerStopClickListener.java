package app.core;

import android.content.DialogInterface;

import org.galletor.ace.PlayerActivity;

/**
 * Button handler that calls the player activity's controller; the dialog and button index go
 * unused.
 */
public final class PlayerStopClickListener implements DialogInterface.OnClickListener
{
    public final PlayerActivity activity;
    
    public PlayerStopClickListener ( PlayerActivity activity )
    {
        this.activity = activity;
    }
    
    @Override
    public final void onClick ( DialogInterface dialogInterface, int i )
    {
        // The activity's own back handling (its onBackPressed asks this dialog), which closes it
        activity.getOnBackPressedDispatcher ().onBackPressed ();
    }
}
