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
    public void onResponse(Object obj) {
        String str = (String) obj;
        AppUtils.logMessage(false, "Received password reset response: " + str);
        AppState.resetRequested = true;
        activity.setBufferingVisible(false, "");
        MainActivity mainActivity = activity;
        String s1 = mainActivity.getString(R.string.dialog_title_password_reset);
        String s2 = activity.getString(R.string.dialog_message_password_reset) + "\n" + AppState.channelLogo;
        AppUtils.showAlertDialog(mainActivity, s1, s2, true, null);
    }
}
