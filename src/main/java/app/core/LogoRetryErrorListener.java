/*
 * Handles failure of the API retry by asking the fetch listener's Channel to refresh its card. The
 * card is then redrawn without a downloaded logo.
 */
package app.core;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class LogoRetryErrorListener implements Response.ErrorListener {
    public final LogoFetchErrorListener fetchListener;

    public LogoRetryErrorListener(LogoFetchErrorListener fetchListener) {
        this.fetchListener = fetchListener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        LogoFetchErrorListener listener = fetchListener;
        listener.outer.startChannelPlayback(listener.channel, listener.context);
    }
}
