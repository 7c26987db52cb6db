/*
 * Builds the data needed to approve a request by checking that user and request ids are present,
 * reading the device id and the user's secret through SecurityDecoder, and deriving a code from
 * that secret with TotpGenerator.
 */
package lordaren.com.gaijinpass

import android.content.Context
import android.util.Log
import app.securestorage.PrivateConstructorBase
import app.securestorage.SecurityDecoder
import securestorage.TotpGenerator

class ApproveInfo(val deviceId: String, val userId: String, val requestId: String, val code: String) :
    PrivateConstructorBase() {
    companion object {
        fun create(context: Context, userId: String?, requestId: String?, offset: Long?) : ApproveInfo? {
            if (userId == null) {
                Log.i(FCMTag, "makeInfo:missing user id")
                return null
            }
            if (requestId == null) {
                Log.i(FCMTag, "makeInfo:missing request id")
                return null
            }

            // Each null input or failed decryption returns null, so a non-null result always
            // carries all four values; the offset, which may be null, goes straight to the code
            // generator.
            val decoder = SecurityDecoder(context)

            val deviceId = decoder.decryptValue("deviceInfo") ?: return null

            val secret = decoder.decryptValue(userId + "secret") ?: return null

            val challenge = TotpGenerator.generate(context, secret, offset)

            return ApproveInfo( deviceId, userId, requestId, challenge )
        }
    }
}
