/*
 * Applies an edited playlist name when the dialog button is pressed. It restores the menu flag
 * first, so the flag is reset even if the edit fails. It then stores the typed text as the
 * activity's lastTitle and passes lastUrl and that title to addPlaylist.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Objects;

import app.util.ErrorLogger;
import org.galletor.ace.MainActivity;

public final class EditPlaylistListener implements DialogInterface.OnClickListener
{
    public final MainActivity activity;
    public final EditText input;
    public final String oldName;
    public final String category;
    
    public EditPlaylistListener(final MainActivity activity, final EditText input, final String oldName, final String category) {
        this.activity = activity;
        this.input = input;
        this.oldName = oldName;
        this.category = category;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        final MainActivity activity = this.activity;
        final EditText input = this.input;
        final String oldName = this.oldName;
        final String category = this.category;
        Objects.requireNonNull(activity);
        AppState.menuEnabled = AppState.menuEnabledDefault;
        try {
            activity.lastTitle = input.getText().toString();
            // renamePlaylist runs before addPlaylist because its result is an argument to it.
            // oldName.isEmpty() is passed as the third argument, so an empty original name gives
            // true. A failure in either call is only logged, and lastTitle keeps the new text.
            activity.addPlaylist(activity.lastUrl, activity.lastTitle, oldName.isEmpty(), activity.renamePlaylist(category, activity.lastTitle));
        }
        catch (Exception ex) {
            ErrorLogger.logError(ex, ErrorLogger.newMessage("Error editing playlist: "), true);
        }
    }
}
