/*
 * Decrypts single values from the "FlutterSecureStorage" preferences on request, using a
 * KeyStoreCipher created when the object is built. The preference map is read once in init, so
 * values written later are not seen. decryptValue returns null when there is no cipher, no
 * matching key, or decryption fails.
 */
package app.securestorage

import android.content.Context
import android.util.Base64
import android.util.Log
import java.nio.charset.Charset

class SecurityDecoder(context: Context) {
    private var cipher: KeyStoreCipher? = null
    val preferences: Map<String, String>

    init {
        try {
            this.cipher = KeyStoreCipher(context)
        } catch (e: Exception) {
            Log.e(logTag, "couldn't get storage cipher")
            ErrorReporter.instance.report(context, "could_not_init_cipher")
        }

        // The values are cast to String without checking them.
        @Suppress("UNCHECKED_CAST")
        this.preferences = context.getSharedPreferences(
            "FlutterSecureStorage",
            Context.MODE_PRIVATE,
        ).all
            as Map<String, String>
    }

    fun decryptValue(key: String): String? {
        if (cipher == null) {
            return null
        }

        // Matches the whole stored key, given with or without the storage prefix.
        val preferencesKey: String? = listOf(key, PreferenceValidator.ELEMENT_PREFERENCES_KEY_PREFIX + key)
            .firstOrNull { preferences.containsKey(it) }

        if (preferencesKey == null) {
            return null
        }

        try {
            val encryptedData = Base64.decode(preferences.get(preferencesKey), Base64.DEFAULT)
            val clearData = cipher!!.decrypt(encryptedData)
            val charset = Charset.forName("UTF-8")
            return String(clearData, charset)
        } catch (e: Exception) {
            // Failures are logged under the tag "FCM", then the method returns null.
            Log.i("FCM", e.message ?: "")
            e.printStackTrace()
        }

        return null
    }

    companion object {
        private val logTag = "SecurityDecoder"
    }
}
