/*
 * Handles the approve and cancel actions of login notifications as background work. enqueue hands
 * an Intent to the job queue, and onHandleWork chooses abort or approve by the action text. Each
 * branch builds a request body (AbortInfo or ApproveInfo), turns it into JSON with Gson and posts
 * it as the form field data through a Retrofit client built for that request. It then cancels the
 * notification named by NOTIFICATION_ID. The approve path also reports an event and, on a
 * successful response, may store the passed time value in Flutter's shared preferences.
 */
package lordaren.com.gaijinpass

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationManagerCompat
import app.securestorage.ErrorReporter
import app.securestorage.PrivateConstructorBase
import retrofit2.Call
import com.google.gson.Gson
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import java.io.IOException
import kotlin.math.abs

/**
 * An [JobIntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class MyIntentService : JobIntentService() {
    companion object {
        fun enqueue(context: Context, intent: Intent) {
            // JobIntentService expects one job id for all work enqueued to the same service class.
            enqueueWork(context, MyIntentService::class.java, 2, intent)
        }

        @Throws(IOException::class)
        private fun logResponse(timeNtp: Boolean, trueTime: Long?, service: MyIntentService, call: Call<String?>, label: String) {
            // Blocks the work thread until the response arrives, and an IOException propagates to
            // postRequest's catch.
            val response = call.execute()
            if (response.isSuccessful) {
                // Only a successful approve that carried an OFFSET value touches the stored
                // offset.
                if (timeNtp && trueTime != null) {
                    val prefs: SharedPreferences =
                        service.applicationContext
                            .getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
                    val storedOffset: Long = prefs.getLong("flutter.true_time_ntp_offset", 0)
                    // The new value is written only when it is within 5 of the stored one. With
                    // 100 stored, receiving 103 writes 103 and receiving 110 leaves 100; with
                    // nothing stored, the default 0 lets only values from -4 to 4 through.
                    if (abs((trueTime - storedOffset)) < 5L) {
                        // apply saves asynchronously, so this returns before the value reaches
                        // disk.
                        prefs.edit().putLong("flutter.true_time_ntp_offset", trueTime).apply()
                    }

                }
                Log.i("FCM", String.format("$label success: %s", response.body()))
            } else {
                // A non-2xx response is only logged.
                Log.i("FCM", String.format("$label failed: %s", response.errorBody()))
            }
        }
    }

    private fun sendApprove(requestId: String, userId: String, trueTime: Long?) {
        Log.i("FCM", String.format("send approve requestId = %s userId = %s", requestId, userId))
        // When create returns null nothing is posted, but handleApprove still cancels the
        // notification.
        ApproveInfo
            .create(applicationContext, userId, requestId, trueTime)
            ?.let {
                postRequest(it, true, trueTime)
            }
    }

    private fun sendAbort(requestId: String, userId: String) {
        Log.i("FCM", String.format("send abort requestId = %s userId = %s", requestId, userId))
        AbortInfo
            .makeInfo(userId, requestId)
            ?.let {
                postRequest(it, false, null)
            }
    }

    /**
     * postRequest runs synchronously, so the post has finished or failed before the notification
     * is cancelled.
     */
    private fun handleApprove(requestId: String, userId: String, trueTime: Long?, notificationId: Int) {
        sendApprove(requestId, userId, trueTime)
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.cancel(notificationId)
        ErrorReporter.instance.report(this, "approve_login_push");
    }

    private fun handleAbort(requestId: String, userId: String, notificationId: Int) {
        sendAbort(requestId, userId)
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.cancel(notificationId)
    }

    private fun postRequest(request: PrivateConstructorBase, approve: Boolean, trueTime: Long?) {
        try {
            // A new Retrofit instance is built for every request. Its base URL comes from the
            // login.url system property, with the literal as the fallback.
            val retrofit = retrofit2.Retrofit.Builder()
                .baseUrl(System.getProperty("login.url", "https://login.example"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
            // Serialised with the runtime class, so the fields of the concrete
            // PrivateConstructorBase subclass are included.
            val json = Gson().toJson(request, request::class.java)
            // The flag chooses the endpoint and also whether logResponse checks the offset.
            if (approve) {
                val api = retrofit.create(ApproveApi::class.java)
                logResponse(approve, trueTime, this, api.approveRequest(json), "approve")
            } else {
                val api = retrofit.create(ApproveApi::class.java)
                logResponse(approve, trueTime, this, api.cancelRequest(json), "abort")
            }
        } catch (e: Exception) {
            Log.i("FCM", String.format("approve failed : %s", e.message))
            e.printStackTrace()
        }
    }

    override fun onHandleWork(intent: Intent) {
        // Defaults to 0 when the extra is missing, so notification id 0 is the one cancelled.
        val notificationId = intent.getIntExtra("NOTIFICATION_ID", 0)
        // Actions are matched by substring and cancel is tested first, so an action containing
        // both words is treated as an abort.
        if (intent.action?.contains("ACTION_CANCEL") == true) {
            // Abort tolerates missing ids by sending empty strings.
            val requestId = intent.getStringExtra("REQUEST_ID")?:""
            val userId = intent.getStringExtra("USER_ID")?:""
            handleAbort(requestId, userId, notificationId)
        } else if (intent.action?.contains("ACTION_APPROVE") == true) {
            // hasExtra separates an absent OFFSET (null, so no offset check) from one explicitly
            // set to 0.
            val offsetTimestamp = if (intent.hasExtra("OFFSET")) intent.getLongExtra("OFFSET", 0) else null
            // Approve requires both ids, and a missing one throws NullPointerException on the work
            // thread.
            val requestId = intent.getStringExtra("REQUEST_ID")!!
            val userId = intent.getStringExtra("USER_ID")!!
            handleApprove(requestId, userId, offsetTimestamp, notificationId)
        }
    }

    /**
     * Each method posts one form-encoded field named data holding the JSON. The scalars converter
     * reads the response body as a plain string.
     */
    internal interface ApproveApi {
        @FormUrlEncoded
        @POST("api/auth/approveRequest")
        fun approveRequest(@Field("data") data: String?): Call<String?>

        @FormUrlEncoded
        @POST("/proxy/api/auth/cancelRequest")
        fun cancelRequest(@Field("data") data: String?): Call<String?>
    }
}
