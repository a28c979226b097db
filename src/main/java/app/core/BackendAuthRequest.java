/*
 * Sends a form-encoded Volley request with three fields: the playlist name as "token", the link
 * passed to the constructor as "rlink", and the device locale. getParams builds a new map on every
 * call. getBody URL-encodes each key and value in UTF-8 and joins the pairs with "&", which
 * matches the charset that getParamsEncoding reports.
 */
package app.core;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import app.util.ErrorLogger;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import org.galletor.ace.MainActivity;

/**
 * Form-encoded request whose body is built from the map returned by getParams(); the charset
 * reported by getParamsEncoding() is UTF-8.
 */
public class BackendAuthRequest extends StringRequest {
    /**
     * Sent as the "rlink" field of the body.
     */
    public final String relayLink;

    public BackendAuthRequest(MainActivity activity, int method, String url, Response.Listener responseListener, Response.ErrorListener errorListener, String link) {
        super(method, url, responseListener, errorListener);
        this.relayLink = link;
    }

    @Override
    public byte[] getBody() {
        StringBuilder encodedParams = new StringBuilder();

        try {
            // HashMap iteration order is unspecified, so the order of the fields in the body is
            // not fixed.
            Iterator entries = ((Map)this.getParams()).entrySet().iterator();

            boolean first = true;

            while(entries.hasNext()) {
                Map.Entry entry = (Map.Entry)entries.next();
                // first leaves out the separator before the first pair. For example, token "a b"
                // and locale "en_US" give "token=a+b&...&locale=en_US".
                if (first) {
                    first = false;
                } else {
                    encodedParams.append("&");
                }

                encodedParams.append(URLEncoder.encode((String)entry.getKey(), "UTF-8"));
                encodedParams.append("=");
                encodedParams.append(URLEncoder.encode((String)entry.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            // If encoding or a cast fails, the error is logged and the pairs appended so far are
            // still returned as the body.
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error preparing backend auth request body: "), true);
        }

        // URLEncoder output is plain ASCII, so the default charset of getBytes gives the same
        // bytes as UTF-8.
        return encodedParams.toString().getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> requestParams = new HashMap<>();
        // The token is AppState.playlistName at the moment the body is built, not when the request
        // was created.
        requestParams.put("token", AppState.playlistName);

        requestParams.put("rlink", relayLink);
        // Locale.toString gives forms such as "en_US", or just "en" when no country is set.
        requestParams.put("locale", Locale.getDefault().toString());

        return requestParams;
    }

    @Override
    public String getParamsEncoding() {
        return "UTF-8";
    }
}
