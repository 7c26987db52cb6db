/*
 * Checks every entry of the "FlutterSecureStorage" preferences by Base64-decoding it and
 * decrypting it with a KeyStoreCipher, and deletes entries that fail. If the cipher cannot be
 * created, the error is logged and reported and validation returns at once. All deletions go
 * through one editor that is applied once after the loop.
 */
package app.securestorage

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import java.nio.charset.Charset

class PreferenceValidator(context: Context) {
    private val preferences: SharedPreferences
    /**
     * Stays null when the KeyStoreCipher constructor throws; validatePreferences checks for that
     * before doing any work.
     */
    private var cipher: StorageCipher? = null
    private val charset: Charset

    init {
        this.preferences =
            context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE)

        try {
            this.cipher = KeyStoreCipher(context)
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "couldn't get storage cipher")
            ErrorReporter.instance.report(context, "could_not_init_cipher")
        }

        this.charset = Charset.forName("UTF-8")
    }

    /**
     * Base64 decode the stored value into the encrypted value (base64 decoding is not encryption).
     * Then decrypt and return the result.
     */
    @Throws(java.lang.Exception::class)
    private fun decryptValue(value: String): String {
        // Malformed Base64 throws here, and that counts as a failed entry in validatePreferences.
        val encryptedData = Base64.decode(value, Base64.DEFAULT)
        val clearData = cipher!!.decrypt(encryptedData)
        // The validator discards the text; only whether decryption succeeds matters.
        return String(clearData, charset)
    }

    /**
     * Removes the hardcoded prefix from a stored key.
     */
    private fun stripKeyPrefix(key: String): String {
        if (!key.startsWith(ELEMENT_PREFERENCES_KEY_PREFIX)) {
            Log.d(TAG, "Unknown prefix on key <$key>")
            return key
        } else {
            // For a key made of the prefix followed by "token", this returns "token". It is used
            // only for log output.
            return key.substring(ELEMENT_PREFERENCES_KEY_PREFIX.length)
        }
    }

    /** Check each preference entry and remove it if it cannot be decoded.  */
    fun validatePreferences() {
        if (cipher == null) {
            return
        }

        val editor = preferences.edit()
        // Iterates over this map, while removals are only queued in the editor, so the loop is not
        // affected by them.
        val preferencesMap = preferences.all

        for (entry in preferencesMap.entries) {
            try {
                // A value that is not a String throws here and is therefore removed like an
                // undecryptable one.
                val value: String = entry.value as String
                decryptValue(value)
                Log.v(TAG, "Preference <${stripKeyPrefix(entry.key)}> was successfully decoded")
            } catch (e: java.lang.Exception) {
                Log.e(
                    TAG,
                    "Failed to decode value for key <${stripKeyPrefix(entry.key)}> (see stack trace below). This preference will be removed."
                )
                e.printStackTrace()
                editor.remove(entry.key)
            }
        }

        // Commits all queued removals together; apply writes to disk in the background.
        editor.apply()
    }

    companion object {
        private val TAG: String = "PreferenceValidating"
        /**
         * Internal so that SecurityDecoder can look up keys stored with this prefix.
         */
        internal val ELEMENT_PREFERENCES_KEY_PREFIX: String =
            "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIHNlY3VyZSBzdG9yYWdlCg_"
    }
}
