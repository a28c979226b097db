package app.core;

import org.galletor.ace.MainActivity;

public final class ConnectionFailureListener implements c.e.a.b.g.a_2 {

    public final MainActivity activity;

    public ConnectionFailureListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Every failure leads to a new backend auth request, whatever the exception.
     */
    @Override
    public final void b(Exception exception) {
        this.activity.requestBackendAuth();
    }
}
