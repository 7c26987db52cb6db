// Stand-in for Firebase Dynamic Links: the link is the intent's data, as no link service can be
// reached here.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();
    private static Exception linkError;

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    /** For a test's own call: getDynamicLink fails with this exception until it is set back to null. */
    public static void setLinkError(Exception error) {
        linkError = error;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        if (linkError != null) return Task.forException(linkError);
        // Complete at once here; Firebase resolves the link asynchronously.
        return Task.forResult(intent == null || intent.getData() == null ? null : new PendingDynamicLinkData(intent.getData()));
    }
}
