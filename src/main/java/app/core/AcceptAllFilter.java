/*
 * Singleton Volley request filter that matches every request, so passing it to a queue's cancelAll
 * cancels all pending requests.
 */
package app.core;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public final class AcceptAllFilter implements RequestQueue.RequestFilter {
    public static final AcceptAllFilter INSTANCE = new AcceptAllFilter();

    @Override
    public final boolean apply(Request<?> request) {
        return true;
    }
}
