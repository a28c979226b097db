/*
 * Dialog OK handler that stores the text typed for the channel at position as its "epg" value in
 * AppState.channels. It then saves the settings and reloads the EPG.
 */
package app.core;

import android.content.DialogInterface;
import android.widget.EditText;

import org.galletor.ace.MainActivity;
import app.util.ErrorLogger;

public final class EpgSaveClickListener implements DialogInterface.OnClickListener {
    public EpgSaveClickListener(EditText editText, int position, MainActivity mainActivity) {
        this.input = editText;
        this.position = position;
        this.activity = mainActivity;
    }

    public final EditText input;
    public final int position;
    public final MainActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        EditText editText = this.input;
        int position = this.position;
        MainActivity mainActivity = this.activity;
        try {
            // Empty input is stored as an empty string; it does not remove the key.
            String epg = editText.getText().toString();
            AppState.channels.getJSONObject(position).put("epg", epg);
            mainActivity.saveSettings();
            mainActivity.loadEpgForPlaylist();
        } catch (Exception ex) {
            // A position outside AppState.channels makes getJSONObject throw, which is reported
            // here. In that case nothing is saved.
            ErrorLogger.reportError(ex, ErrorLogger.newMessage("EPG dialog error: "), true);
        }
        // The menu is re-enabled whether the save worked or failed.
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
