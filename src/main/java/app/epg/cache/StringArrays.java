/*
 * Filters one string array by another and returns a new array that keeps the order and any
 * duplicates of the elements it keeps.
 */
package app.epg.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Array helper used by the fuzzy channel-name match.
 */
public final class StringArrays {

    /**
     * Returns a new array holding the elements of array that are not in remove, in their order.
     */
    public static String[] removeAll(String[] array, String[] remove) {
        // Each element is checked against this list with contains(), so matching uses equals():
        // {a,b,a,c} minus {a} gives {b,c}.
        List<String> removed = Arrays.asList(remove);
        List<String> kept = new ArrayList<>();
        for (String element : array) {
            if (!removed.contains(element)) {
                kept.add(element);
            }
        }
        return kept.toArray(new String[0]);
    }
}
