// Stand-in for GoogleSignIn of Google Play services auth (com.google.android.gms:play-services-auth),
// which is not served here. Written from the app's callers. Nobody is signed in until the device (the
// launcher's signin) or a test gives an account through setTestAccount. GoogleSignInOptions and
// GoogleSignInAccount are the served classes of play-services-base.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
  private static GoogleSignInAccount testAccount;

  private GoogleSignIn() {
  }

  /** The account signed in on the device, which every sign-in gives from now on (null: nobody). */
  public static void setTestAccount(GoogleSignInAccount account) {
    testAccount = account;
  }

  public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
    return new GoogleSignInClient();
  }

  /** Reads the result of the activity started with GoogleSignInClient.getSignInIntent(). */
  public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
    if (data == null) {
      return Tasks.forException(new ApiException(Status.RESULT_INTERNAL_ERROR));
    }
    return signedInAccount();
  }

  static Task<GoogleSignInAccount> signedInAccount() {
    if (testAccount == null) {
      return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }
    return Tasks.forResult(testAccount);
  }
}
