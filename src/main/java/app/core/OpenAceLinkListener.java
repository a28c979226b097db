/*
 * Dialog OK handler that passes the stored link and the text typed into the dialog's field to
 * addAcestreamLink, with false as the last argument. An exception from that call is logged rather
 * than rethrown. AppState.menuEnabled is then set back to its default.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.EditText;

import app.util.ErrorLogger;

import java.util.Objects;

import org.galletor.ace.MainActivity;

public final class OpenAceLinkListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String url;
    public final EditText input;

    public OpenAceLinkListener(MainActivity activity, String url, EditText editText) {
        this.activity = activity;
        this.url = url;
        this.input = editText;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity activity = this.activity;
        String url = this.url;
        EditText editText = this.input;
        Objects.requireNonNull(activity);
        try {
            activity.addAcestreamLink(url, editText.getText().toString(), false);
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error opening ace link: "), true);
        }
        // Reached after success and after a logged failure alike, so the menu flag is reset either
        // way.
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
