// Stand-in for Firebase Cloud Messaging (not served by a registry here): hands out this process's
// registration token through a play-services Task. No message reaches the app from outside.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        // An already completed Task holding a random UUID, not a token issued by Firebase.
        return Tasks.forResult(token);
    }
}
