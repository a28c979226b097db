package app.core;

import org.galletor.ace.MainActivity;

/**
 * Queues a parent_reset request. notifyOnFinish is passed only to the error listener.
 */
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
        String localUrl = c.a.b.a.a_2.o(new StringBuilder().append("http://"), Settings.userAgent, ":8000/parent_reset");
        c.a.c.o request = new BackendAuthRequest(activity, 1, "https://backend.example/api/parent_reset",
                new PasswordResetCallback(activity), new PasswordResetErrorListener(activity, notifyOnFinish), localUrl);
        request.o_2 = new c.a.c.f_2(40000, 0, 0.0F);
        activity.requestQueue.a(request);
    }
}
