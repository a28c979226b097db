// Stand-in for GoogleSignInClient of Google Play services auth (com.google.android.gms:play-services-auth),
// which is not served here. Written from the app's callers: silent sign-in and the sign-in Intent.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
  private final Context context;

  GoogleSignInClient(Context context) {
    this.context = context;
  }

  /** Completes at once: the test account if a test set one, else ApiException SIGN_IN_REQUIRED. */
  public Task<GoogleSignInAccount> silentSignIn() {
    return GoogleSignIn.signedInAccount();
  }

  /**
   * No sign-in implementation is installed here, so this is the "no implementation" Intent: nothing
   * handles it. Whatever result comes back, GoogleSignIn.getSignedInAccountFromIntent gives the
   * test account or fails.
   */
  public Intent getSignInIntent() {
    return new Intent("com.google.android.gms.auth.NO_IMPL").setPackage(context.getPackageName());
  }
}
