/*
 * Connects a Flutter method channel to native code. Constructing the handler stores it as the
 * companion instance and installs a dispatcher that routes incoming calls by method name: crash
 * reporting, Firebase event logging and token lookup, push replay, and a check of the security
 * notification channel. In the other direction it invokes onAwake and onPushPressed on the Dart
 * side, but only while ActivityHolder holds an activity. Push metadata sits in the shared pushMeta
 * field until Dart calls onReady, which replays it, and Dart's onReceivedPushPressed clears it.
 */
package lordaren.com.gaijinpass

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import app.securestorage.CrashReporter
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.HashMap

class BaseMethodHandler(binaryMessenger: BinaryMessenger) {
    private val channelName = "gaijinpass.flutter.io/baseHandler"
    private var channel: MethodChannel = MethodChannel(binaryMessenger, channelName)

    companion object {
        var instance: BaseMethodHandler? = null
            private set
        // Stays non-null until Dart calls onReceivedPushPressed, so every onReady before that call
        // sends the same push again.
        var pushMeta: HashMap<String, String>? = null

        private fun handleMethodCall(
                baseHandler: BaseMethodHandler,
                firebaseHandler: FirebaseHandler,
                call: MethodCall,
                result: MethodChannel.Result
        ) {

            if (call.method == "onReady") {
                Log.i("MainActivity", "onReady was called")
                // Dart can now receive calls, so any pending push metadata is delivered at this
                // point.
                baseHandler.sendPushPressed()
                result.success(null)
            } else if (call.method == "onReceivedPushPressed") {
                pushMeta = null
                result.success(null)
            } else if (call.method == "report_crash") {
                CrashReporter().recordException(call)
                result.success(null)
            } else if (call.method == "sendFirebaseEvent") {
                firebaseHandler.logEvent(call)
                result.success(true)
            } else if (call.method == "getFirebaseToken") {
                // No reply is sent here; FirebaseHandler answers this result later, when the token
                // task completes.
                firebaseHandler.fetchToken(result)
            } else if (call.method == "isSecurityChannelEnabled") {
                var value = true
                // Notification channels exist only from Android O onward, so on older versions the
                // check reports true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val activity = ActivityHolder.getInstance().activity
                    val mNotificationService = activity?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
                    val mNotification = mNotificationService?.getNotificationChannel("security")
                    // False when no activity is held, the channel was never created or its
                    // importance is set to none.
                    value = mNotification != null && mNotification.importance != NotificationManager.IMPORTANCE_NONE
                }
                result.success(value)
            } else {
                // An unknown method name is answered with an error result, not with
                // notImplemented.
                result.error("NO_METHOD", "No method " + call.method + " found", null)
            }
        }
    }

    init {
        // Each new handler overwrites the shared instance, so the handler constructed last is the
        // one exposed.
        instance = this
        registerHandler()
    }

    private fun registerHandler() {
        // One FirebaseHandler is created per registration and shared by all later calls on this
        // channel.
        val firebaseHandler = FirebaseHandler()
        channel.setMethodCallHandler { call, result ->
            handleMethodCall(this, firebaseHandler, call, result)
        }
    }

    fun sendAwake() {
        val activity = ActivityHolder.getInstance().activity
        if (activity == null) {
            return
        }
        channel.invokeMethod("onAwake", HashMap<String, String>())
    }

    fun sendPushPressed() {
        if (pushMeta == null)
            return

        Log.i("MainActivity", "push pressed meta not null")
        val mainActivity = ActivityHolder.getInstance().activity
        // Without an activity the metadata stays in pushMeta, so a later onReady can still deliver
        // it.
        if (mainActivity == null)
            return

        Log.i("MainActivity", "invoke method")
        channel.invokeMethod("onPushPressed", pushMeta)
    }

    fun initNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CommonMessageService.createAllChannels(context)
        }
    }
}
