/*
 * Handles a dialog button by reading the text typed into the EditText and the backup object of the
 * selected backup entry. It then opens a second dialog asking whether to share all playlists or
 * only the current one. Both choices get the same request object of type settings, the backup and
 * the text, and the neutral button dismisses.
 */
package app.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import org.json.JSONObject;
import app.util.ErrorLogger;

public final class ShareSettingsClickListener
implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText input;

    public ShareSettingsClickListener(MainActivity mainActivity, EditText editText) {
        this.activity = mainActivity;
        this.input = editText;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        MainActivity activity = this.activity;
        EditText input = this.input;
        try {
            String text = input.getText().toString();
            // The selected backupView item must be a JSONObject holding a backup object; otherwise
            // the error is reported and no second dialog opens.
            JSONObject backup = ((JSONObject) activity.backupView.getSelectedItem()).getJSONObject("backup");
            JSONObject request = new JSONObject();
            request.put("type", "settings");
            // The two share listeners take request and backup in opposite argument order.
            new AlertDialog.Builder(activity).setTitle(R.string.dialog_title_backup_share_playlist)
                    .setMessage(R.string.dialog_message_backup_playlist)
                    .setPositiveButton(R.string.btn_all_playlists, new ShareSettingsListener(activity, request, backup, text))
                    .setNegativeButton(R.string.btn_current_playlist, new SharePlaylistListener(activity, backup, request, text))
                    .setNeutralButton(R.string.btn_cancel, DismissClickListener.instance).show();
        }
        catch (Exception e) {
            ErrorLogger.reportError(e, ErrorLogger.newMessage("Error sharing settings: "), true);
        }
        // The menu flag is restored as soon as this button is handled, while the second dialog is
        // still open.
        AppState.menuEnabled = AppState.menuEnabledDefault;
    }
}
