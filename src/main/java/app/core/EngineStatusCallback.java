/*
 * Handles one status response from an engine probed at a given host and port. Once a check has
 * succeeded (engineCheckDone set, or aceStatus already ok), later responses are ignored. Otherwise
 * activity.checkEngineStatus decides the status. On ok, host and port become AppState.engineHost
 * and enginePort, which AceSearchTask uses; on any other status a local network search starts.
 */
package app.core;

import java.util.Objects;

import org.galletor.ace.MainActivity;
import org.json.JSONObject;
import com.android.volley.Response;

public final class EngineStatusCallback implements Response.Listener {
    public final MainActivity activity;
    public final String host;
    public final String port;

    public EngineStatusCallback(MainActivity activity, String host, String port) {
        this.activity = activity;
        this.host = host;
        this.port = port;
    }

    @Override
    public final void onResponse(Object o) {
        MainActivity activity = this.activity;
        String host = this.host;
        String port = this.port;
        // A response that is not a JSONObject throws ClassCastException here.
        JSONObject response = (JSONObject) o;

        Objects.requireNonNull(activity);
        AppUtils.logMessage(false, "Got AceStream engine status response: " + response.toString());

        // With several probes in flight, this guard keeps a later response from replacing an
        // address already found or from starting another network search.
        if (activity.engineCheckDone || AppState.aceStatus.equalsIgnoreCase("ok")) {
            return;
        }

        // aceStatus is overwritten even when the result is not ok, so it always holds the latest
        // status.
        AppState.aceStatus = activity.checkEngineStatus(response);
        if (AppState.aceStatus.equalsIgnoreCase("ok")) {
            AppUtils.logMessage(false, "AceStream engine found at " +
                    host + ":" + port +
                    ", status: " + AppState.aceStatus);

            activity.engineCheckDone = true;

            AppState.engineHost = host;
            AppState.enginePort = port;
        } else {
            AppUtils.logMessage(true, "AceStream engine not found at " +
                    host + ":" + port +
                    ", searching in local network...");

            activity.startLocalNetworkSearch();
        }
    }
}
