package app.core;

import java.util.Comparator;

import org.json.JSONObject;

/** Orders servers by descending status, then by name, then by descending availability. */
public class ServerEntryComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        JSONObject j1 = (JSONObject)o1;
        JSONObject j2 = (JSONObject)o2;
        int result = 0;
        // A field is compared when either side has it. A missing or unreadable value counts as 0,
        // "" or 0.0, on either side alike.
        if (j1.has("status") || j2.has("status")) {
            Integer i1 = j1.optInt("status"), i2 = j2.optInt("status");
            // Reversed, so a higher status sorts first.
            result = i2.compareTo(i1);
        }
        if (result == 0) {
            if (j1.has("name") || j2.has("name")) {
                String s1 = j1.optString("name"), s2 = j2.optString("name");
                // Case-sensitive, so "Zeta" sorts before "alpha".
                result = s1.compareTo(s2);
            }
            if (result == 0) {
                if (j1.has("availability") || j2.has("availability")) {
                    Double d1 = j1.optDouble("availability", 0.0), d2 = j2.optDouble("availability", 0.0);
                    // Higher availability sorts first.
                    result = d2.compareTo(d1);
                }
            }
        }
        return result;
    }
}
