/*
 * Handles a tap in the backup list dialog. Every entry except the last holds a JSON object whose
 * "backup" field is restored through the activity. The last entry instead shows a saving progress
 * message and starts a new backup. A failed restore hides buffering, shows an error toast and is
 * logged, and the dialog is cancelled in every case.
 */
package app.core;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import app.util.ErrorLogger;

import java.util.Objects;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import org.json.JSONObject;

public final class BackupItemClickListener implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final AlertDialog dialog;

    public BackupItemClickListener(MainActivity activity, AlertDialog alertDialog) {
        this.activity = activity;
        this.dialog = alertDialog;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        MainActivity activity = this.activity;
        AlertDialog alertDialog = this.dialog;
        Objects.requireNonNull(activity);
        // The last list entry creates a new backup instead of restoring one
        if (i < adapterView.getCount() - 1) {
            try {
                // getJSONObject throws if the "backup" key is missing, which ends in the catch
                // below; with four entries, positions 0 to 2 restore and position 3 saves.
                activity.restoreBackup(((JSONObject) adapterView.getItemAtPosition(i)).getJSONObject("backup"), "");
            } catch (Exception e) {
                activity.setBufferingVisible(false, "");
                activity.showToastText(activity.getString(R.string.toast_backup_load_error), true, true);
                ErrorLogger.logError(e, new StringBuilder().append("Error restoring backup:"), true);
            }
        } else {
            activity.setProgressVisible(true, R.string.message_pb_backup_saving);
            activity.saveBackup(false, false, null);
        }
        // Runs after either branch, including after a failed restore.
        alertDialog.cancel();
    }
}
