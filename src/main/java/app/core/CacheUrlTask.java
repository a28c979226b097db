/*
 * Records the sniffed target URL in AppState.rootJson, keyed by the sniffer's page URL, and then
 * starts playback of that target on the sniffer's activity unless the sniffer was cancelled. A
 * failed write is logged and does not stop playback.
 */
package app.core;

import java.util.Objects;

import app.util.ErrorLogger;

import org.galletor.ace.MainActivity;
import org.json.JSONObject;

public final class CacheUrlTask implements Runnable {
    public final WebStreamSniffer.DetectorClient task;

    public CacheUrlTask(WebStreamSniffer.DetectorClient task) {
        this.task = task;
    }

    @Override
    public final void run() {
        WebStreamSniffer.DetectorClient task = this.task;
        Objects.requireNonNull(task);
        try {
            JSONObject rootJson = AppState.rootJson;
            WebStreamSniffer sniffer = task.sniffer;
            rootJson.put(sniffer.url, sniffer.targetUrl);
        } catch (Exception e) {
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error setting cache url: "), true);
        }
        WebStreamSniffer sniffer = task.sniffer;
        // Cancellation is checked only after the cache write, so a cancelled sniff still leaves
        // its URL recorded.
        if (!sniffer.cancelled) {
            ((MainActivity) sniffer.context).startPlayback(sniffer.targetUrl);
        }
    }
}
