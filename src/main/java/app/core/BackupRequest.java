/*
 * Volley string request that sends backup data as a form-encoded body. getParams puts the token
 * and the backup text into a map, getBody joins them as UTF-8 URL-encoded key=value pairs, and
 * getBodyContentType labels the body to match. The server's reply reaches the given listener as a
 * string.
 */
package app.core;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.util.ErrorLogger;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import org.galletor.ace.MainActivity;

public class BackupRequest extends StringRequest {
    public final String backupData;

    public BackupRequest(MainActivity activity, int method, String url, Response.Listener responseListener, Response.ErrorListener errorListener, String backupData) {
        super(method, url, responseListener, errorListener);
        this.backupData = backupData;
    }

    @Override
    public byte[] getBody() {
        StringBuilder sb = new StringBuilder();
        try {
            // HashMap order is not fixed, so the body may read "backup=...&token=..." or the
            // reverse; form decoding does not depend on the order of pairs.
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
        } catch (Exception e) {
            // After a failure the body holds only the pairs encoded before the exception.
            ErrorLogger.logError(e, ErrorLogger.newMessage("Error preparing backup request body: "), true);
        }
        // Encoded text is ASCII, so the default charset of getBytes yields the same bytes as
        // UTF-8.
        return sb.toString().getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    public Map<String, String> getParams() {
        HashMap<String, String> hashMap = new HashMap<>();
        // Both fields go into the body; "token" is AppState.playlistName as it stands.
        hashMap.put("token", AppState.playlistName);
        // A null backupData makes URLEncoder.encode throw in getBody; that exception is caught and
        // logged there.
        hashMap.put("backup", this.backupData);
        return hashMap;
    }

    @Override
    public String getParamsEncoding() {
        return "UTF-8";
    }
}
