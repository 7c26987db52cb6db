/*
 * Forwards a Firebase dynamic link from MainActivity's current intent to the Flutter side over a
 * method channel. The constructor records itself as the shared instance and reads the link at
 * once, and MainActivity calls subscribeToDynamicLinks again on each resume. A found link's code
 * and expiredTime query parameters go to Dart as a startBinding call, and a lookup failure goes as
 * a handleError call.
 */
package lordaren.com.gaijinpass

import android.content.Intent
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.HashMap
import java.util.LinkedHashMap

class DynamicLinksHandler (binaryMessenger: BinaryMessenger, mainActivity: MainActivity) {
    private val channelName: String = "com.lordaren.paijinpass/dynamicLinks"
    private val channel: MethodChannel = MethodChannel(binaryMessenger, channelName)
    private val activity: MainActivity = mainActivity
    /**
     * Compared with === so only a different Intent object starts a new lookup, not merely an equal
     * one.
     */
    private var linkIntent: Intent? = null

    init {
        // Each construction replaces the shared instance, so getInstance returns the handler built
        // last.
        instance = this
        subscribeToDynamicLinks()
    }

    /**
     * Reads the link of the activity's intent once; a later call acts only on a newer intent.
     */
    fun subscribeToDynamicLinks() {
        if (activity.intent === linkIntent) return
        linkIntent = activity.intent
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(activity.intent)
            .addOnSuccessListener {
                // A null result means the intent carried no dynamic link, and nothing is sent to
                // Dart.
                if (it != null) {
                    val link = it.link
                    // Absent parameters are left out rather than sent as null, e.g. a link with
                    // only ?code=ab sends {code=ab}.
                    val queryData: MutableMap<String, String> = LinkedHashMap()
                    val code = link?.getQueryParameter("code")
                    val expiredTime = link?.getQueryParameter("expiredTime")
                    if (code != null) queryData["code"] = code
                    if (expiredTime != null) queryData["expiredTime"] = expiredTime
                    channel.invokeMethod("startBinding", queryData)
                }
            }
            .addOnFailureListener { handleError(this, it) }
    }

    companion object {
        private var instance: DynamicLinksHandler? = null

        fun getInstance(): DynamicLinksHandler? {
            return instance
        }

        private fun handleError(handler: DynamicLinksHandler, e: Exception) {
            val data: MutableMap<String, Any?> = HashMap()
            // The exception's class name fills the code key and details is always null.
            data["code"] = e.javaClass.simpleName
            data["message"] = e.message
            data["details"] = null
            handler.channel.invokeMethod("handleError", data)
        }
    }

}
