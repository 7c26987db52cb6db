// Stand-in for Firebase Messaging: the registration token is made on this device, since Google's
// servers can't be reached here.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /**
     * Random once per process, so it changes on each run; Firebase's token survives restarts.
     */
    private static final String TOKEN = UUID.randomUUID().toString();
    private static Exception tokenError;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** For a test's own call: getToken fails with this exception until it is set back to null. */
    public static void setTokenError(Exception error) {
        tokenError = error;
    }

    public Task<String> getToken() {
        return tokenError != null ? Task.forException(tokenError) : Task.forResult(TOKEN);
    }
}
