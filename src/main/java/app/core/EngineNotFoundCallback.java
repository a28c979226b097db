/*
 * Volley error handler for the probe of the AceStream engine at a given host and port. It logs the
 * failure and, if no engine has been found yet, starts a search of the local network.
 */
package app.core;

import org.galletor.ace.MainActivity;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class EngineNotFoundCallback implements Response.ErrorListener {

    public final MainActivity activity;
    public final String host;
    public final String port;

    public EngineNotFoundCallback(MainActivity activity, String host, String port) {
        this.activity = activity;
        this.host = host;
        this.port = port;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        MainActivity activity = this.activity;
        String host = this.host;
        String port = this.port;
        // error.networkResponse is read, so error must not be null. A missing response leaves the
        // status blank in the log.
        String statusCodeStr = error.networkResponse != null ? "" + error.networkResponse.statusCode : "";
        AppUtils.logMessage(true, "AceStream engine not found at " + host + ":" + port + ", response (" + statusCodeStr + "): " + AppUtils.getVolleyErrorMessage(error) + "\nSearching in local network...");
        // The search starts only if the engine check is not done and the status is not already
        // "ok". The status is set to "searching" before the search starts, so other code sees that
        // state at once.
        if (!this.activity.engineCheckDone && !AppState.aceStatus.equalsIgnoreCase("ok")) {
            AppState.aceStatus = "searching";
            activity.startLocalNetworkSearch();
        }
    }
}
