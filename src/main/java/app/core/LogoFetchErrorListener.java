/*
 * Handles a failed first logo request by retrying once with the logo API URL.
 * ChannelList.knownUrls, keyed by file name, ensures each name gets at most one API request. A
 * failed retry goes to LogoRetryErrorListener, which refreshes the card.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class LogoFetchErrorListener implements Response.ErrorListener {
    /**
     * Supplies the enclosing instance for the inner LogoImageRequest; fetchLogo passes the same
     * Channel as channel.
     */
    public final Channel outer;
    public final String fileName;
    public final Context context;
    public final Channel channel;
    public final String logoUrl;

    public LogoFetchErrorListener(Channel outer, String fileName, Context context, Channel channel, String logoUrl) {
        this.outer = outer;
        this.fileName = fileName;
        this.context = context;
        this.channel = channel;
        this.logoUrl = logoUrl;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // If the name is already recorded, nothing happens: there is no retry and no card refresh.
        // This includes the case where fetchLogo's own request already used the API URL.
        if (!ChannelList.knownUrls.contains(fileName)) {
            ChannelList.knownUrls.add(fileName);

            Channel.LogoImageRequest retryRequest = outer.new LogoImageRequest(
                    context,
                    channel,
                    logoUrl,
                    new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            Bitmap bitmap = (Bitmap) response;
                        }
                    },
                    0, 0, null, null,
                    new LogoRetryErrorListener(this)
            );
            // Uses the queue that fetchLogo created before the first request.
            ChannelList.changeListener.add(retryRequest);
        }
    }
}
