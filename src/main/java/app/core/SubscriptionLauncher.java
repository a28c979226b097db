/*
 * Starts SubscriptionActivity for a result. The result arrives in the launching activity's
 * onActivityResult with request code 10005.
 */
package app.core;

import android.content.Intent;

import androidx.activity.ComponentActivity;

import org.galletor.ace.MainActivity;
import org.galletor.ace.SubscriptionActivity;

public final class SubscriptionLauncher implements Runnable {
    public final MainActivity activity;

    public SubscriptionLauncher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ComponentActivity activity = this.activity;
        activity.startActivityForResult(new Intent(activity, SubscriptionActivity.class), 10005);
    }
}
