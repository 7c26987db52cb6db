package securestorage

import android.content.Context
import android.util.Base64
import app.securestorage.KeyStoreCipher
import app.securestorage.PreferenceValidator

/**
 * Keeps values as PreferenceValidator and SecurityDecoder read them: in "FlutterSecureStorage",
 * under the prefixed key, encrypted by KeyStoreCipher and Base64-encoded.
 */
object SecureStorageHelper {
    private fun preferences(context: Context) =
        context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE)

    private fun prefixed(key: String) = PreferenceValidator.ELEMENT_PREFERENCES_KEY_PREFIX + key

    /**
     * Stores the push token under hms_token; a null token stores nothing.
     */
    fun save(context: Context, token: String?) {
        token ?: return
        write(context, "hms_token", token)
    }

    fun write(context: Context, key: String, value: String) {
        val encrypted = KeyStoreCipher(context).encrypt(value.toByteArray(Charsets.UTF_8))
        preferences(context).edit().putString(prefixed(key), Base64.encodeToString(encrypted, Base64.DEFAULT)).apply()
    }

    fun read(context: Context, key: String): String? =
        preferences(context).getString(prefixed(key), null)?.let {
            String(KeyStoreCipher(context).decrypt(Base64.decode(it, Base64.DEFAULT)), Charsets.UTF_8)
        }

    fun delete(context: Context, key: String) {
        preferences(context).edit().remove(prefixed(key)).apply()
    }
}
