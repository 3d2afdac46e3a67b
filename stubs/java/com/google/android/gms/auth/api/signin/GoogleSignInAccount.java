// Stand-in for the Play services sign-in SDK's account, which can't be had here: it wraps the one
// local account that GoogleSignIn gives.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public final class GoogleSignInAccount {
    private final Account account;

    GoogleSignInAccount(Account account) {
        this.account = account;
    }

    public Account getAccount() {
        return account;
    }
}
