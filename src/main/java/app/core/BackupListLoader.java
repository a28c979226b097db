/*
 * Runnable that builds a POST to the backup-list endpoint as a BackendAuthRequest2 and adds it to
 * the activity's request queue. The response and any error go to listener objects bound to the
 * same activity.
 */
package app.core;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;

import java.util.Objects;

import org.galletor.ace.MainActivity;

public final class BackupListLoader implements Runnable {
    public final MainActivity activity;

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Objects.requireNonNull(activity);
        Request request = new BackendAuthRequest2(activity, Request.Method.POST, "https://backend.example/api/getbackuplist", null, new BackupListResponseListener(activity), new BackupListErrorCallback(activity));
        // Each attempt times out after 20000 ms, with up to 3 retries. A backoff multiplier of 0
        // keeps the timeout at 20000 ms on every retry.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 0.0F));
        activity.requestQueue.add(request);
    }

    public BackupListLoader(MainActivity activity) {
        this.activity = activity;
    }
}
