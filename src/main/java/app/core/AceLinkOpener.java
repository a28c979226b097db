/*
 * Dialog click handler that passes the stored ace link and the text typed in the input field to
 * the activity's addAcestreamLink, logging any exception it throws.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.EditText;

import org.galletor.ace.MainActivity;

import app.util.ErrorLogger;

public final class AceLinkOpener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String url;
    public final EditText input;

    public AceLinkOpener(MainActivity activity, String url, EditText input) {
        this.activity = activity;
        this.url = url;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        String acestreamUrl = this.url;
        EditText input = this.input;
        try {
            activity.addAcestreamLink(acestreamUrl, input.getText().toString(), true);
        } catch (Exception ex) {
            ErrorLogger.logError(ex, ErrorLogger.newMessage("Error opening ace link: "), true);
        }
        // Placed after the try so the menu is put back to its default even when adding the link
        // failed.
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
