// Stand-in for Firebase Analytics: events are logged (android.util.Log, tag FirebaseAnalytics)
// instead of being sent to Google's servers.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    public static FirebaseAnalytics getInstance(Context context) {
        // A new object per call; Firebase keeps one shared instance.
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
