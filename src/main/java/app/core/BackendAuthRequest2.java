package app.core;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.util.ErrorLogger;

import org.galletor.ace.MainActivity;
import org.json.JSONArray;

/**
 * Volley request that posts only the token as a form-encoded body.
 */
public class BackendAuthRequest2 extends c.a.c.x.i_2 {
    public BackendAuthRequest2(MainActivity activity, int method, String url, JSONArray param, c.a.c.q.b_2 responseListener, c.a.c.q.a_2 errorListener) {
        super(method, url, null, responseListener, errorListener);
    }

    @Override
    public byte[] g() {
        // Builds "key=value" pairs joined by "&", URL-encoded as UTF-8; e.g. playlistName "my
        // list" gives "token=my+list".
        StringBuilder sb = new StringBuilder();
        try {
            Iterator it = ((HashMap) k()).entrySet().iterator();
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
            ErrorLogger.logErrorDetails(e2, ErrorLogger.newBuilder("Error preparing backend auth request body: "), true);
        }
        // URL-encoded text is ASCII, so the charset used by getBytes() doesn't change the bytes.
        return sb.toString().getBytes();
    }

    @Override
    public String h() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    public Map<String, String> k() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("token", Settings.playlistName);
        return hashMap;
    }

    @Override
    public String l() {
        return "UTF-8";
    }
}
