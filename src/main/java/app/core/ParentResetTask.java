/*
 * Queues one authenticated POST (Volley method 1) to the parent-reset endpoint. A local fallback
 * address is built from AppState.deviceIp on port 8000. Success goes to PasswordResetCallback, and
 * errors go to PasswordResetErrorListener, which receives notifyOnFinish.
 */
package app.core;

import org.galletor.ace.MainActivity;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import app.util.ErrorLogger;

public final class ParentResetTask
implements Runnable {
    public final MainActivity activity;
    public final boolean notifyOnFinish;

    public ParentResetTask(MainActivity mainActivity, boolean bl) {
        this.activity = mainActivity;
        this.notifyOnFinish = bl;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        boolean notifyOnFinish = this.notifyOnFinish;
        String localUrl = ErrorLogger.concat("http://", AppState.deviceIp, ":8000/parent_reset");
        Request request = new BackendAuthRequest(activity, 1, "https://backend.example/api/parent_reset",
                new PasswordResetCallback(activity), new PasswordResetErrorListener(activity, notifyOnFinish), localUrl);
        // A 40-second timeout with zero retries and no backoff multiplier, so the reset is
        // attempted exactly once.
        request.setRetryPolicy(new DefaultRetryPolicy(40000, 0, 0.0F));
        activity.requestQueue.add(request);
    }
}
