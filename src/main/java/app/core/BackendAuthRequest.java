package app.core;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import app.logging.ErrorLogger;
import org.galletor.ace.MainActivity;

/**
 * Form-encoded request whose body is built from the map returned by k(); the charset reported by
 * l() is UTF-8.
 */
public class BackendAuthRequest extends c.a.c.x.n {
    public final String relayLink;

    public BackendAuthRequest(MainActivity activity, int method, String url, c.a.c.q.b_2 responseListener, c.a.c.q.a_2 errorListener, String link) {
        super(method, url, responseListener, errorListener);
        this.relayLink = link;
    }

    @Override
    public byte[] g() {
        // Produces "key=value" pairs joined by "&", in HashMap order, so the order is not fixed.
        // For example {token=a b} becomes "token=a+b".
        StringBuilder encodedParams = new StringBuilder();

        try {
            Iterator entries = ((Map)this.k()).entrySet().iterator();

            boolean first = true;

            while(entries.hasNext()) {
                Map.Entry entry = (Map.Entry)entries.next();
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
            // When an encode fails, for instance on a null value, the body keeps only the pairs
            // encoded before the failure.
            ErrorLogger.log(e, ErrorLogger.prefix("Error preparing backend auth request body: "), true);
        }

        // URLEncoder output is ASCII, so the default charset does not change these bytes.
        return encodedParams.toString().getBytes();
    }

    @Override
    public String h() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    public Map<String, String> k() {
        Map<String, String> requestParams = new HashMap<>();
        // The token sent is AppState.playlistName.
        requestParams.put("token", AppState.playlistName);

        requestParams.put("rlink", relayLink);
        // The locale is sent as Locale.toString(), for example "en_US".
        requestParams.put("locale", Locale.getDefault().toString());

        return requestParams;
    }

    @Override
    public String l() {
        return "UTF-8";
    }
}
