/*
 * Volley error listener for a backup upload. It always logs the error, the autobackup flag and the
 * server message. For a manual backup it then hides buffering and shows a save-error toast. For an
 * automatic backup it shows nothing and runs the optional callback instead.
 */
package app.core;

import app.util.ErrorLogger;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class BackupUploadErrorListener implements Response.ErrorListener {
    public final MainActivity activity;
    public final boolean autobackup;
    public final Runnable callback;

    public BackupUploadErrorListener(MainActivity activity, boolean autobackup, Runnable callback) {
        this.activity = activity;
        this.autobackup = autobackup;
        this.callback = callback;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.logMessage(true, ErrorLogger.newMessage("Backup upload error: ").append(error.toString()).append(", Autobackup: ").append(this.autobackup).toString());
        AppUtils.logMessage(true, "response: " + AppUtils.getVolleyErrorMessage(error));
        // Manual backups return right after the toast, so the callback never runs for them.
        if (!this.autobackup) {
            this.activity.setBufferingVisible(false, "");
            MainActivity activity = this.activity;
            activity.showToastText(activity.getString(R.string.toast_backup_save_error), true, true);
            return;
        }
        Runnable runnable = this.callback;
        // The callback may be null; then an automatic backup failure ends after logging.
        if (runnable != null) {
            runnable.run();
        }
    }
}
