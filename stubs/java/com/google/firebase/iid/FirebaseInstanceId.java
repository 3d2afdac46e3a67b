// Stand-in for the old Firebase Instance ID SDK, which can't be had here: its token is the same
// install-kept token the Firebase Cloud Messaging stand-in gives, or null without FirebaseApp.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        Task<String> task = FirebaseMessaging.getInstance().getToken();
        return task.isSuccessful() ? task.getResult() : null;
    }
}
