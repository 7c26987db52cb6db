/*
 * Serves Firebase requests from the method channel. fetchToken answers the pending result from the
 * Messaging task's completion listener, with either the token or an error. logEvent copies the
 * string params into a Bundle and logs them to Analytics, using the held activity as the context.
 */
package lordaren.com.gaijinpass

import android.os.Bundle
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class FirebaseHandler() {
    private fun onTokenComplete(result: MethodChannel.Result, task: Task<String>) {
        if (!task.isSuccessful) {
            result.error("ERROR", "FirebaseMessaging error",
                    "Fetching FCM registration token failed")
            return
        }

        // Get new FCM registration token
        val token = task.result
        result.success(token)
    }

    fun fetchToken(result: MethodChannel.Result) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener { onTokenComplete(result, it) }
    }

    fun logEvent(call: MethodCall) {
        try {
            val activity = ActivityHolder.getInstance().activity
            val args = call.arguments as Map<String, Any>
            val event = args["event"] as String
            val params = args["params"] as Map<String, String>
            val bundle = Bundle()
            for (entry in params.entries) {
                bundle.putString(entry.key, entry.value)
            }

            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity!!)
            mFirebaseAnalytics.logEvent(event, bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
