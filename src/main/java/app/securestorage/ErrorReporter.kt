package app.securestorage

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Reports an event by name through Firebase Analytics.
 */
class ErrorReporter {
    fun report(context: Context, event: String) {
        FirebaseAnalytics.getInstance(context).logEvent(event, Bundle())
    }

    companion object {
        val instance = ErrorReporter()
    }
}
