/*
 * Button handler that shares the selected playlist. It wraps the playlist view's selected item in
 * a JSON object tagged with type "playlist" and uploads its text through the activity under the
 * name the user typed. The menu flag is restored afterwards even when this fails.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.EditText;

import org.galletor.ace.MainActivity;
import org.json.JSONObject;
import app.util.ErrorLogger;

public final class PlaylistShareClickListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;
    public final EditText nameInput;
    
    public PlaylistShareClickListener ( MainActivity activity, EditText nameInput )
    {
        this.activity = activity;
        this.nameInput = nameInput;
    }
    
    @Override
    public final void onClick ( DialogInterface dialogInterface, int i )
    {
        MainActivity activity = this.activity;
        EditText nameInput = this.nameInput;
        
        try
        {
            String name = nameInput.getText ().toString ();
            JSONObject sharedData = new JSONObject ();
            sharedData.put ( "type", "playlist" );
            // With org.json, putting a null value removes the key, so when nothing is selected the
            // upload carries no "data" field.
            sharedData.put ( "data", activity.playlistView.getSelectedItem () );
            activity.uploadShare ( name, sharedData.toString () );
        }
        catch ( Exception e )
        {
            ErrorLogger.reportError ( e, ErrorLogger.newMessage ( "Error sharing playlist: " ), true );
        }
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
