/*
 * Volley error callback for the internet radio playlist request. It shows a fixed toast on the
 * activity and logs the error's message through AppUtils.
 */
package app.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.galletor.ace.MainActivity;

public final class RadioLoadErrorListener implements Response.ErrorListener {
    public final MainActivity activity;

    @Override
    public final void onErrorResponse(VolleyError error) {
        // The toast text is a literal string, not a string resource.
        this.activity.showToastText("Internet radio playlist not loaded", true, true);
        AppUtils.logMessage(true, "Error loading internet radio: " + AppUtils.getVolleyErrorMessage(error));
    }

    public RadioLoadErrorListener(MainActivity activity) {
        this.activity = activity;
    }
}
