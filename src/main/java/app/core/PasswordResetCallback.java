/*
 * Volley success listener for a password reset request. It logs the response body, sets
 * AppState.resetRequested, hides the buffering indicator and shows an alert titled from the
 * password reset string resource, whose message is the reset text with AppState.channelLogo on a
 * new line.
 */
package app.core;

import com.android.volley.Response;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public class PasswordResetCallback implements Response.Listener {
    public final MainActivity activity;

    public PasswordResetCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Object response) {
        String body = (String) response;
        AppUtils.logMessage(false, "Received password reset response: " + body);
        AppState.resetRequested = true;
        activity.setBufferingVisible(false, "");
        MainActivity mainActivity = activity;
        String title = mainActivity.getString(R.string.dialog_title_password_reset);
        String message = activity.getString(R.string.dialog_message_password_reset) + "\n" + AppState.channelLogo;
        AppUtils.showAlertDialog(mainActivity, title, message, true, null);
    }
}
