/*
 * Holds a user id and request id pair; makeInfo builds one only when both are present, and
 * otherwise logs which id is missing and returns null.
 */
package lordaren.com.gaijinpass

import android.util.Log
import app.securestorage.PrivateConstructorBase

class AbortInfo(val userId: String, val requestId: String) :
    PrivateConstructorBase() {

    companion object {
        fun makeInfo(userId: String?, requestId: String?) : AbortInfo? {
            if (userId == null) {
                Log.i(FCMTag, "makeInfo:missing user id")
                return null
            }
            if (requestId == null) {
                Log.i(FCMTag, "makeInfo:missing request id")
                return null
            }

            return AbortInfo( userId, requestId )
        }

    }

}
