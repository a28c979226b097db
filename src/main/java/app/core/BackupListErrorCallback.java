/*
 * Volley error listener for the backup list request: it logs the error and the text taken from its
 * response, then hides the buffering indicator so the screen does not stay in a loading state
 * after the failure.
 */
package app.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.galletor.ace.MainActivity;

public final class BackupListErrorCallback implements Response.ErrorListener {

    public final MainActivity activity;

    public BackupListErrorCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        MainActivity activity = this.activity;
        AppUtils.logMessage(true, "Backup list request error: " + error.toString());
        AppUtils.logMessage(true, "response: " + AppUtils.getVolleyErrorMessage(error));
        activity.setBufferingVisible(false, "");
    }
}
