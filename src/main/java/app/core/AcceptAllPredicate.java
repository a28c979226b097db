package app.core;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Shared filter whose apply() returns true for every request it is given.
 */
public final class AcceptAllPredicate implements RequestQueue.RequestFilter {
    public static final AcceptAllPredicate instance = new AcceptAllPredicate();

    @Override
    public final boolean apply(Request<?> request) {
        // Every request matches
        return true;
    }
}
