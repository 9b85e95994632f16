// Stand-in for Firebase Cloud Messaging (firebase-messaging), which needs Google's servers and a device: it never reaches Google.
// It hands out one token for the app install (one per process here, as the app sends its token again on each start); no push
// message ever arrives.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final String token;

    private FirebaseMessaging() {
        byte[] id = new byte[16];
        new SecureRandom().nextBytes(id);
        token = Base64.getUrlEncoder().withoutPadding().encodeToString(id);
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
