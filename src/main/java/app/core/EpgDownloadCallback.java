package app.core;

import java.util.Map;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

/**
 * Error callback for an EPG download. It either follows a 301/302 redirect or ends the pending
 * load.
 */
public final class EpgDownloadCallback implements c.a.c.q.a_2 {

    public final EpgManager cache;
    public final Runnable onComplete;

    public EpgDownloadCallback(EpgManager cache, Runnable onComplete) {
        this.cache = cache;
        this.onComplete = onComplete;
    }

    @Override
    public final void a(c.a.c.u error) {
        EpgManager cache = this.cache;
        Runnable onComplete = this.onComplete;
        String redirectUrl = "";
        int statusCode = 0;
        c.a.c.l response;
        // Either the error or its response may be null. The status then stays 0 and no redirect is
        // followed.
        if (error != null && (response = error.c) != null) {
            statusCode = response.a;
            Map<String, String> headers = response.c;
            redirectUrl = headers.get("location");
        }
        // Follow a 301/302 redirect of the EPG URL
        if (redirectUrl != null && !redirectUrl.isEmpty() && (statusCode == 301 || statusCode == 302)) {
            AppUtils.logMessage(false, "EPG URL redirected...");
            cache.downloadEpg(redirectUrl, onComplete);
            return;
        }
        if (error != null) {
            AppUtils.logMessage(true, "Error downloading EPG to cache: " + error.toString());
            error.printStackTrace();
        }
        // Only a first load still in progress is ended here. A failed reload is only logged and
        // keeps the cached programmes.
        if (!cache.isLoaded && cache.isLoading) {
            cache.isLoading = false;
            cache.isLoaded = true;
            // On a cancelled load the flags are still set, but the programmes are kept and no
            // toast is shown.
            if (!cache.cancelled) {
                cache.programmes.clear();
                ((MainActivity) cache.context).showToastText(cache.context.getString(R.string.toast_epg_not_loaded), false, true);
            }
        } else if (error != null) {
            AppUtils.logMessage(false, "EPG cache reload error: " + error.toString());
        }
    }
}
