/*
 * Volley error callback for a password reset request. It logs the error and its response message
 * and hides the buffering indicator. It then either clears the unlock password or shows an error
 * toast.
 */
package app.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import app.util.ErrorLogger;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public class PasswordResetErrorListener implements Response.ErrorListener {

    public final MainActivity activity;
    public final boolean finishOnError;

    public PasswordResetErrorListener(MainActivity activity, boolean finishOnError) {
        this.activity = activity;
        this.finishOnError = finishOnError;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppUtils.logMessage(true,
                ErrorLogger.newMessage("Password reset error: ").append(error.toString()).toString()
        );
        AppUtils.logMessage(true, "response: " + AppUtils.getVolleyErrorMessage(error));
        activity.setBufferingVisible(false, "");
        // The two outcomes are exclusive. With finishOnError set, setUnlockPassword(null) runs and
        // no toast appears.
        if (finishOnError) {
            activity.setUnlockPassword(null);
        } else {
            activity.showToast(R.string.toast_password_reset_error, true, true);
        }
    }
}
