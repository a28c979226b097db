/*
 * Volley listener that runs the stored callback only when the response is non-null and a callback
 * was given. The cast makes a non-null response that is not a byte array throw ClassCastException.
 */
package app.core;

import com.android.volley.Response;

public final class SuccessCallback implements Response.Listener
{
    public final Runnable callback;
    
    public SuccessCallback(final Runnable callback) {
        this.callback = callback;
    }
    
    @Override
    public final void onResponse(final Object o) {
        final Runnable runnable = this.callback;
        if ((byte[])o != null && runnable != null) {
            runnable.run();
        }
    }
}
