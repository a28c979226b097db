/*
 * Volley error listener for adding an internet radio. It hides the buffering indicator, shows an
 * alert and logs the message taken from the VolleyError.
 */
package app.core;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class RadioErrorCallback implements Response.ErrorListener {
    public RadioErrorCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final MainActivity activity;

    @Override
    public final void onErrorResponse(VolleyError error) {
        MainActivity activity = this.activity;
        activity.setBufferingVisible(false, "");
        AppUtils.showAlertDialog(activity, activity.getString(R.string.toast_radio_not_loaded), "", true, null);
        AppUtils.logMessage(true, "Error adding internet radio: " + AppUtils.getVolleyErrorMessage(error));
    }
}
