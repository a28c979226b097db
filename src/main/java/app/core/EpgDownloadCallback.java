/*
 * Volley error handler for an EPG download. It follows a 301 or 302 redirect by downloading again
 * from the new location. Otherwise it logs the error and, on a first load, marks the cache as
 * loaded and empty.
 */
package app.core;

import java.util.Map;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.galletor.ace.MainActivity;
import org.galletor.ace.R;

public final class EpgDownloadCallback implements Response.ErrorListener {

    public final EpgManager cache;
    public final Runnable onComplete;

    public EpgDownloadCallback(EpgManager cache, Runnable onComplete) {
        this.cache = cache;
        this.onComplete = onComplete;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        EpgManager cache = this.cache;
        Runnable onComplete = this.onComplete;
        String redirectUrl = "";
        int statusCode = 0;
        NetworkResponse response;
        if (error != null && (response = error.networkResponse) != null) {
            statusCode = response.statusCode;
            Map<String, String> headers = response.headers;
            // A missing header leaves redirectUrl null, which the check below treats the same as
            // an empty string.
            redirectUrl = headers.get("location");
        }
        // Follow a 301/302 redirect of the EPG URL
        if (redirectUrl != null && !redirectUrl.isEmpty() && (statusCode == 301 || statusCode == 302)) {
            AppUtils.logMessage(false, "EPG URL redirected...");
            // The same onComplete is passed on, so the redirected download carries it forward.
            cache.downloadEpg(redirectUrl, onComplete);
            return;
        }
        if (error != null) {
            AppUtils.logMessage(true, "Error downloading EPG to cache: " + error.toString());
            error.printStackTrace();
        }
        // On a first load that fails, the cache is still marked loaded so that it does not stay in
        // the loading state; a cancelled load is neither cleared nor announced. A failed reload
        // keeps the programmes it already has and is only logged.
        if (!cache.isLoaded && cache.isLoading) {
            cache.isLoading = false;
            cache.isLoaded = true;
            if (!cache.cancelled) {
                cache.programmes.clear();
                ((MainActivity) cache.context).showToastText(cache.context.getString(R.string.toast_epg_not_loaded), false, true);
            }
        } else if (error != null) {
            AppUtils.logMessage(false, "EPG cache reload error: " + error.toString());
        }
    }
}
