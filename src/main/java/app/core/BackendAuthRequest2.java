/*
 * Volley JSON-array request that sends a form-encoded body in place of JSON. getParams supplies a
 * single token field, getBody turns that map into UTF-8 URL-encoded text, and getBodyContentType
 * declares the matching form type. The reply is still parsed as a JSON array by the parent class.
 */
package app.core;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.util.ErrorLogger;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import org.galletor.ace.MainActivity;
import org.json.JSONArray;

public class BackendAuthRequest2 extends JsonArrayRequest {
    /**
     * Null is passed as the JSON body, so the bytes sent come only from the getBody override
     * below.
     */
    public BackendAuthRequest2(MainActivity activity, int method, String url, JSONArray param, Response.Listener responseListener, Response.ErrorListener errorListener) {
        super(method, url, null, responseListener, errorListener);
    }

    @Override
    public byte[] getBody() {
        StringBuilder sb = new StringBuilder();
        try {
            // Entries are joined as key=value pairs separated by '&'; for example a token of "a b"
            // becomes "token=a+b", since URLEncoder writes a space as '+'.
            Iterator it = ((HashMap) getParams()).entrySet().iterator();
            boolean first = true;
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                if (first) {
                    first = false;
                } else {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode((String) entry.getKey(), "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode((String) entry.getValue(), "UTF-8"));
            }
        } catch (Exception e2) {
            // If encoding fails, the text built up to that point is still returned as the body.
            ErrorLogger.logError(e2, ErrorLogger.newMessage("Error preparing backend auth request body: "), true);
        }
        // URLEncoder output is ASCII only, so the default charset used by getBytes does not change
        // the bytes.
        return sb.toString().getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    public Map<String, String> getParams() {
        HashMap<String, String> hashMap = new HashMap<>();
        // The token value is read from AppState.playlistName each time the body is built.
        hashMap.put("token", AppState.playlistName);
        return hashMap;
    }

    @Override
    public String getParamsEncoding() {
        return "UTF-8";
    }
}
