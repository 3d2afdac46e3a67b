// Stand-in for the old Google Cloud Messaging SDK, which can't be had here: register() gives the
// install-kept token of the Firebase Cloud Messaging stand-in; nothing is ever pushed.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

public final class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** The intent's "message_type" extra; a plain message when it has none. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    public String register(String... senderIds) throws IOException {
        FirebaseApp.initializeApp(context);
        Task<String> task = FirebaseMessaging.getInstance().getToken();
        if (!task.isSuccessful()) {
            throw new IOException("no push token", task.getException());
        }
        return task.getResult();
    }
}
