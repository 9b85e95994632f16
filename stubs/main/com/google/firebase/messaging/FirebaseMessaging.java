// Stand-in for Firebase Cloud Messaging (firebase-messaging), which needs Google's servers and a device: no push token exists here, so getToken fails.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forException(new IllegalStateException("no push token: Firebase Cloud Messaging is not available"));
    }
}
