/*
 * Handles a successful Google sign-in: stores the account's ID token in AppState.playlistName and
 * runs the given callback on the UI thread if the activity is still alive.
 */
package app.core;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnSuccessListener;

import org.galletor.ace.MainActivity;

public final class SignInSuccessListener implements OnSuccessListener {
    public final MainActivity activity;
    public final Runnable callback;

    public SignInSuccessListener(MainActivity context, Runnable callback) {
        this.activity = context;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Object obj) {
        Activity activity = this.activity;
        Runnable runnable = this.callback;
        // With the raw listener type the result must be a GoogleSignInAccount, or this cast
        // throws.
        GoogleSignInAccount account = (GoogleSignInAccount) obj;
        AppState.playlistName = account.getIdToken();
        if (AppUtils.isActivityAlive(activity)) {
            activity.runOnUiThread(runnable);
        }
    }
}
