// Stand-in for the Play services sign-in SDK, which can't be had here: sign-in gives one local
// account, always signed in and holding every scope asked for.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.api.Scope;

public final class GoogleSignIn {
    static final String ACCOUNT_TYPE = "com.google";
    private static final GoogleSignInAccount LOCAL_ACCOUNT =
            new GoogleSignInAccount(new Account("local.user@localhost", ACCOUNT_TYPE));

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return LOCAL_ACCOUNT;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null;
    }

    /** Opens the sign-in intent; the answer comes back to the activity under requestCode. */
    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account,
                                          Scope... scopes) {
        activity.startActivityForResult(new GoogleSignInClient().getSignInIntent(), requestCode);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }
}
