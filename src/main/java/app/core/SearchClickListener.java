/*
 * Click handler that opens a channel search dialog and, on OK, resolves the lowercased query in
 * three steps. First, the first channel whose lowercased name contains the query is shown in the
 * fragment. Otherwise, a match among recent channels opens the grid screen with the query.
 * Otherwise, the Ace search runs when the Ace status is "ok". The menu flag is cleared while the
 * dialog is open and restored on cancel, on either of the first two matches, when the status is
 * not ok, and on error.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.galletor.ace.GridActivity;
import org.galletor.ace.MainActivity;
import org.galletor.ace.MainFragment;
import org.galletor.ace.R;
import app.util.ErrorLogger;

public class SearchClickListener implements View.OnClickListener
{
    public final MainFragment fragment;
    
    public SearchClickListener ( MainFragment fragment )
    {
        this.fragment = fragment;
    }
    
    @Override
    public void onClick ( View view )
    {
        AppState.menuEnabled = false;
        AlertDialog.Builder builder = new AlertDialog.Builder ( fragment.getContext () );
        builder.setTitle ( fragment.getString ( R.string.dialog_title_search_channel ) );
        
        final EditText input = new EditText ( fragment.getContext () );
        input.setInputType ( InputType.TYPE_CLASS_TEXT );
        input.setText ( "" );
        builder.setView ( input );
        
        builder.setPositiveButton ( fragment.getString ( R.string.btn_ok ), new DialogInterface.OnClickListener ( )
        {
            @Override
            public void onClick ( DialogInterface dialog, int which )
            {
                try
                {
                    // Lowercasing uses the default locale. An empty query is contained in every
                    // name, so it selects channel 0 when the list is not empty.
                    String query = input.getText ().toString ().toLowerCase ();
                    int channelCount = ChannelList.channels.size ();
                    // The first match wins; later channels containing the same text are never
                    // reached.
                    for ( int i = 0; i < channelCount; i++ )
                    {
                        if ( ChannelList.channels.get ( i ).name.toLowerCase ()
                                .contains ( query ) )
                        {
                            fragment.scheduleRefresh ( i, true, true );
                            AppState.menuEnabled = AppState.menuEnabledDefault;
                            return;
                        }
                    }
                    int recentChannelCount = ChannelList.recentChannels.size ();
                    for ( int i = 0; i < recentChannelCount; i++ )
                    {
                        if ( ChannelList.recentChannels.get ( i ).name.toLowerCase ()
                                .contains ( query ) )
                        {
                            // The recent list is only scanned for a match; the grid screen
                            // receives the query itself, not the found index.
                            AppState.menuEnabled = false;
                            MainActivity activity = ( MainActivity ) fragment.getActivity ();
                            if ( activity != null )
                            {
                                Intent gridIntent = new Intent ( activity, GridActivity.class );
                                gridIntent.putExtra ( "search_query", query );
                                // The request code 10002 comes back with the grid screen's result
                                // to the activity's onActivityResult.
                                activity.startActivityForResult ( gridIntent, 10002 );
                            }
                            AppState.menuEnabled = AppState.menuEnabledDefault;
                            return;
                        }
                    }
                    // With no match anywhere, a status other than "ok" ends the search with no
                    // message; on the ok path this handler leaves the flag cleared.
                    if ( AppState.aceStatus.equalsIgnoreCase ( "ok" ) )
                    {
                        fragment.openAceSearch ( query );
                    }
                    else
                    {
                        AppState.menuEnabled = AppState.menuEnabledDefault;
                    }
                }
                catch ( Exception ex )
                {
                    ErrorLogger.reportError ( ex, ErrorLogger.newMessage ( "Search dialog error: " ), true );
                    AppState.menuEnabled = AppState.menuEnabledDefault;
                }
            }
        } );
        builder.setNegativeButton ( fragment.getString ( R.string.btn_cancel ), new DialogInterface.OnClickListener ( )
        {
            @Override
            public void onClick ( DialogInterface dialog, int which )
            {
                dialog.cancel ();
                AppState.menuEnabled = AppState.menuEnabledDefault;
            }
        } );
        builder.show ();
    }
}
