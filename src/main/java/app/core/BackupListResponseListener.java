/*
 * Handles the backup list returned by a Volley request. It appends one extra entry whose "date" is
 * the backup_add string, hides the buffering indicator and, while the activity is still alive,
 * builds a dialog and hands it with the array to ListDialogShowTask on the UI thread. The same
 * dialog goes to the backupView item-click listener and to a cancel listener that dismisses it.
 * Any exception in this path is logged together with the raw response.
 */
package app.core;

import android.app.AlertDialog;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import org.json.JSONArray;
import org.json.JSONObject;
import com.android.volley.Response;
import app.util.ErrorLogger;

public final class BackupListResponseListener implements Response.Listener
{
    public final MainActivity activity;
    
    public BackupListResponseListener ( MainActivity activity )
    {
        this.activity = activity;
    }
    
    @Override
    public final void onResponse ( Object response )
    {
        MainActivity activity = this.activity;
        JSONArray array = (JSONArray) response;
        
        try
        {
            // The added entry becomes the last element of the array, after every backup the server
            // sent.
            array.put ( new JSONObject ().put ( "date", activity.getString ( R.string.backup_add ) ) );
            AppState.menuEnabled = false;
            activity.setBufferingVisible ( false, "" );
            
            if ( AppUtils.isActivityAlive ( activity ) )
            {
                AlertDialog.Builder adBuilder = new AlertDialog.Builder ( activity, R.style.WrapContentDialog );
                final AlertDialog dialog = adBuilder.create ();
                
                activity.runOnUiThread ( new ListDialogShowTask ( activity, dialog, array ) );
                activity.backupView
                        .setOnItemClickListener ( new BackupItemClickListener ( activity, dialog ) );
                activity.backupView.setOnItemLongClickListener (
                        new MenuLongClickListener ( activity ) );
                dialog.setOnCancelListener ( new DismissOnCancelListener ( dialog ) );
            }
        }
        catch ( Exception e )
        {
            AppUtils.logMessage ( true,
                                  ErrorLogger.newMessage ( "Backup list json error: " ).append ( e.toString ( ) )
                                          .toString ( ) );
            AppUtils.logMessage ( true, "response: " + array.toString ( ) );
            activity.setBufferingVisible ( false, "" );
        }
    }
}
