/*
 * Button handler for the playlist name dialog: it stores the typed text in the activity's lastUrl
 * field and then opens the dialog from the held builder. Errors are reported through ErrorLogger.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.galletor.ace.MainActivity;
import app.util.ErrorLogger;

public final class PlaylistRenameClickListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;
    public final EditText nameInput;
    public final AlertDialog.Builder builder;
    
    public PlaylistRenameClickListener ( MainActivity activity, EditText nameInput, AlertDialog.Builder builder )
    {
        this.activity = activity;
        this.nameInput = nameInput;
        this.builder = builder;
    }
    
    @Override
    public final void onClick ( DialogInterface dialogInterface, int i )
    {
        MainActivity activity = this.activity;
        EditText nameInput = this.nameInput;
        AlertDialog.Builder builder = this.builder;
        
        try
        {
            // The flag is cleared only for the duration of these steps. Builder.show returns at
            // once, and the menu flag is put back to default right after, whether or not an error
            // occurred.
            AppState.menuEnabled = false;
            activity.lastUrl = nameInput.getText ( ).toString ( );
            builder.show ( );
        }
        catch ( Exception ex )
        {
            ErrorLogger.reportError ( ex, ErrorLogger.newMessage ( "Error editing playlist: " ), true );
        }
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
