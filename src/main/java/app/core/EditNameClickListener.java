/*
 * Dialog button listener that takes the text typed into an EditText and hands it, together with a
 * label and a playlist, to the activity for loading.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.EditText;

import org.galletor.ace.MainActivity;
import org.json.JSONArray;

public final class EditNameClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final EditText input;
    public final String label;
    public final JSONArray playlist;

    public EditNameClickListener(MainActivity activity, EditText input, String label, JSONArray playlist) {
        this.activity = activity;
        this.input = input;
        this.label = label;
        this.playlist = playlist;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        EditText input = this.input;
        String label = this.label;
        JSONArray playlist = this.playlist;
        // The dialog is dismissed before loading starts, so it does not stay on screen over
        // whatever the activity shows next.
        dialog.dismiss();
        // The text is read when the button is pressed, not when the listener is built, so it is
        // whatever the user has typed by then.
        activity.loadUrlWithDialog(input.getText().toString(), label, playlist);
    }
}
