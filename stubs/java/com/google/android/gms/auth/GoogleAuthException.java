// Stand-in for the Play services auth SDK's exception, which can't be had here; the real Drive
// client library (GoogleAccountCredential) catches it.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    public GoogleAuthException(String message) {
        super(message);
    }
}
