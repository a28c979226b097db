package app.core;

import java.util.List;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Shared filter whose apply() returns true for every request it is given.
 */
public final class AcceptAllPredicate implements RequestQueue.RequestFilter {
    public static final AcceptAllPredicate instance = new AcceptAllPredicate();

    @Override
    public final boolean apply(Request<?> request) {
        // Reads ChannelList's static state so that it is initialised; every request matches
        final List<Channel> all = ChannelList.channels;
        return true;
    }
}
