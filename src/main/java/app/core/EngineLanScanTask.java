/*
 * Probes hosts .2 through .254 of the device's IPv4 subnet for an AceStream engine's version API
 * on port 6878. It stops at the first host whose reply activity.checkEngineStatus rates "ok". That
 * host and port are stored in AppState and saved, and the rows are rebuilt when channels are
 * already loaded. AppState.aceStatus and activity.engineCheckDone are shared with the activity; if
 * no engine is found, the finally block sets the status to "failed" and marks the check done. Each
 * probe is blocking network I/O, so the task must run off the UI thread.
 */
package app.core;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.galletor.ace.MainActivity;
import org.json.JSONObject;

/** Scans the local subnet for an AceStream engine on port 6878. */
public final class EngineLanScanTask implements Runnable {
    public final MainActivity activity;

    public EngineLanScanTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {

        String currentAddress = AppState.deviceIp;
        // Keeps everything up to and including the last dot, so an address a.b.c.d gives the
        // prefix "a.b.c.".
        String rangeAddress = currentAddress.substring(0, currentAddress.lastIndexOf(".") + 1);
        URL engineAddress;
        HttpURLConnection urlConnection = null;
        JSONObject rootJSON;

        try {
            // Hosts .2 to .254 are probed, up to 253 in all; .0, .1 and .255 are never tried.
            for (int i = 2; i < 255; i++) {
                String address = rangeAddress + i;
                // The device's own address is probed through loopback instead.
                if (address.equals(AppState.deviceIp)) address = "127.0.0.1";
                // ask the engine for its version
                String requestAddress = "http://" + address + ":" + "6878" + "/webui/api/service?method=get_version&format=json";
                try {
                    engineAddress = new URL(requestAddress);
                    urlConnection = (HttpURLConnection) engineAddress.openConnection();
                    // A 20 ms connect timeout keeps each unreachable host from stalling the sweep.
                    urlConnection.setConnectTimeout(20);
                    InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    StreamUtils streamUtils = new StreamUtils();
                    String rawJSON = streamUtils.readString(inputStream);
                    rootJSON = new JSONObject(rawJSON);
                } catch (Exception exception) {
                    // A refused connection, a timeout or a body that is not JSON leaves rootJSON
                    // null, and checkEngineStatus receives that null for this host.
                    rootJSON = null;
                }

                if (!AppState.aceStatus.equalsIgnoreCase("ok")) {
                    // While the status is not "ok", it is overwritten with the result for each
                    // host probed.
                    String status = AppState.aceStatus = activity.checkEngineStatus(rootJSON);
                    // engineCheckDone makes this happen once. The first host reporting "ok" is saved
                    // as the engine on port 6878.
                    if (!activity.engineCheckDone && status.equalsIgnoreCase("ok")) {
                        activity.engineCheckDone = true;

                        AppState.engineHost = address;
                        AppState.enginePort = "6878";
                        AppUtils.logMessage(false, "Found AceStream engine in LAN at " + AppState.engineHost + ":" + AppState.enginePort);
                        activity.saveSettings();

                        // Rows are rebuilt only when channels are already present and no playlist
                        // load is pending.
                        if (!AppState.loadPlaylistPending && (ChannelList.channels != null && !ChannelList.channels.isEmpty())) {
                            activity.mainFragment.buildRows();

                        }

                        break;

                    }
                }

                // The scan also stops when engineCheckDone was set elsewhere.
                if (AppState.aceStatus.equalsIgnoreCase("ok") || activity.engineCheckDone) break;

            }
        } catch (Exception e) {
            AppUtils.logMessage(true, "AceStream engine scanning error: " + e.toString());
        } finally {
            // If no engine was found, the status becomes "failed" and engineCheckDone is set, so the
            // outcome counts as settled.
            if (!AppState.aceStatus.equalsIgnoreCase("ok")) {
                AppState.aceStatus = "failed";
                activity.engineCheckDone = true;
                AppUtils.logMessage(true, "Ace stream engine not found in local network");
            }

            // Only the last connection that was opened is disconnected here.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

    }
}
