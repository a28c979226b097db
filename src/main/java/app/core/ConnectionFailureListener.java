/*
 * Failure listener for a Google Play services task; whatever the exception, it makes the activity
 * request backend authentication.
 */
package app.core;

import com.google.android.gms.tasks.OnFailureListener;

import org.galletor.ace.MainActivity;

public final class ConnectionFailureListener implements OnFailureListener {

    public final MainActivity activity;

    public ConnectionFailureListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFailure(Exception exception) {
        this.activity.requestBackendAuth();
    }
}
