/*
 * Handles a successful backup upload from Volley, split by whether the save was manual or
 * automatic. A manual save hides the buffering indicator and shows a success toast. An auto-backup
 * records backupName as the activity's lastAutoBackupDate and then runs the optional end action.
 */
package app.core;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import com.android.volley.Response;

public class BackupUploadCallback implements Response.Listener {

    public final MainActivity activity;
    public final boolean autoBackup;
    public final String backupName;
    public final Runnable endAction;

    public BackupUploadCallback(MainActivity activity, boolean autoBackup, String name, Runnable endAction) {
        this.activity = activity;
        this.autoBackup = autoBackup;
        this.backupName = name;
        this.endAction = endAction;
    }

    @Override	public void onResponse(Object response) {
        AppUtils.logMessage(false, "Received backup upload response: " + (String) response);
        if(!autoBackup) {
            activity.setBufferingVisible(false, "");
            activity.showToastText(activity.getString(R.string.toast_backup_save_success), false, true);
            AppUtils.logMessage(false, "Backup saved");
        }else{
            // Only auto-backups update lastAutoBackupDate; a null endAction is skipped.
            activity.lastAutoBackupDate = backupName;
            AppUtils.logMessage(false, "Auto-backup saved");
            if(endAction!=null){
                AppUtils.logMessage(false, "Running end-action...");
                endAction.run();
            }
        }
    }
}
