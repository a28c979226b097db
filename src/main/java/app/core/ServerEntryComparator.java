package app.core;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/** Orders servers by descending status, then by name, then by descending availability. */
public class ServerEntryComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        JSONObject j1 = (JSONObject)o1;
        JSONObject j2 = (JSONObject)o2;
        int result = 0;
        // Only j1's keys decide whether a field is compared. If j2's value is missing or
        // unreadable, it counts as 0, "" or 0.0.
        if (j1.has("status")) {
            Integer i1 = 0, i2 = 0;
            try {
                i1 = j1.getInt("status");
                i2 = j2.getInt("status");
            } catch (JSONException e) {
            }
            // Reversed, so a higher status sorts first.
            result = i2.compareTo(i1);
        }
        if (result == 0) {
            if (j1.has("name")) {
                String s1 = "", s2 = "";
                try {
                    s1 = j1.getString("name");
                    s2 = j2.getString("name");
                } catch (JSONException e) {
                }
                // Case-sensitive, so "Zeta" sorts before "alpha".
                result = s1.compareTo(s2);
            }
            if (result == 0) {
                if (j1.has("availability")) {
                    Double d1 = 0.0, d2 = 0.0;
                    try {
                        d1 = j1.getDouble("availability");
                        d2 = j2.getDouble("availability");
                    } catch (JSONException e) {
                    }
                    // Higher availability sorts first.
                    result = d2.compareTo(d1);
                }
            }
        }
        return result;
    }
}
