package app.core;

import org.galletor.ace.MainActivity;

public final class EngineNotFoundCallback implements c.a.c.q.a_2 {

    public final MainActivity activity;
    public final String host;
    public final String port;

    public EngineNotFoundCallback(MainActivity activity, String host, String port) {
        this.activity = activity;
        this.host = host;
        this.port = port;
    }

    @Override
    public final void a(c.a.c.u error) {
        MainActivity activity = this.activity;
        String host = this.host;
        String port = this.port;
        // error.c is dereferenced, so error must not be null. A missing response leaves the status
        // blank in the log.
        String statusCodeStr = error.c != null ? "" + error.c.a : "";
        AppUtils.logMessage(true, "AceStream engine not found at " + host + ":" + port + ", response (" + statusCodeStr + "): " + AppUtils.getVolleyErrorMessage(error) + "\nSearching in local network...");
        // The search starts only if no dialog is shown and the status is not already "ok".
        if (!this.activity.dialogShown && !AppState.statusText.equalsIgnoreCase("ok")) {
            AppState.statusText = "searching";
            activity.startLocalNetworkSearch();
        }
    }
}
