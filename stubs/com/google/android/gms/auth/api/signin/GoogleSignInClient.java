// Stand-in for GoogleSignInClient of Google Play services auth (com.google.android.gms:play-services-auth),
// which is not served here. Written from the app's callers: silent sign-in and the sign-in Intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
  public static final String SIGN_IN_ACTION = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

  GoogleSignInClient() {
  }

  /** Completes at once: the device's account if one is set, else ApiException SIGN_IN_REQUIRED. */
  public Task<GoogleSignInAccount> silentSignIn() {
    return GoogleSignIn.signedInAccount();
  }

  /**
   * The device's sign-in screen (of Play services, outside this app). A result with data makes
   * GoogleSignIn.getSignedInAccountFromIntent give the account set with setTestAccount, or fail.
   */
  public Intent getSignInIntent() {
    return new Intent(SIGN_IN_ACTION).setPackage("com.google.android.gms");
  }
}
