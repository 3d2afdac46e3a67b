// Stand-in for the Play services sign-in SDK's client, which can't be had here: there is no
// sign-in screen, so its intent opens the platform's account chooser; whatever is picked, the app
// keeps signing in as the one local account.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;

public final class GoogleSignInClient {
    GoogleSignInClient() {
    }

    @SuppressWarnings("deprecation")
    public Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null,
                new String[] {GoogleSignIn.ACCOUNT_TYPE}, false, null, null, null, null);
    }
}
