// Stand-in for the Play services auth SDK's token utility, which can't be had here; the real Drive
// client library (GoogleAccountCredential) calls getToken and clearToken. The one local account
// (see GoogleSignIn) gets a fixed local token for any scope; any other account gets none.
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.io.IOException;

public final class GoogleAuthUtil {
    private static final String LOCAL_TOKEN = "local-account-token";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        String local = GoogleSignIn.getLastSignedInAccount(context).getAccount().name;
        if (!local.equals(accountName)) {
            throw new GoogleAuthException("unknown account: " + accountName);
        }
        return LOCAL_TOKEN;
    }

    /** The local token is fixed, so there is nothing to clear. */
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}
