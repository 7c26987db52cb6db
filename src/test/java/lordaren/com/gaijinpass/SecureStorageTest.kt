/*
 * Plays Dart on the secure storage channel and checks what lands in the FlutterSecureStorage
 * preferences, how SecurityDecoder reads it back without the channel, and which entries a later
 * launch drops. It also checks TotpGenerator at fixed times, first with a given offset and then
 * with the stored one. Last it checks TotpCodeProvider, whose answer depends on the caller's
 * signature and on user records written first through the channel.
 */
package lordaren.com.gaijinpass

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.util.Base64
import app.securestorage.PreferenceValidator
import app.securestorage.SecurityDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import securestorage.TotpGenerator

class SecureStorageTest : AppTest() {
    private val channel = "plugins.it_nomads.com/flutter_secure_storage"
    /**
     * Stored keys are this prefix plus the key Dart used.
     */
    private val prefix = PreferenceValidator.ELEMENT_PREFERENCES_KEY_PREFIX
    private val storage get() = app.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE)
    /**
     * Every user in the provider tests gets this secret, so the provider's code can be compared
     * with TotpGenerator's for it.
     */
    private val secret = "JBFHX9CSUMMI2IFV"

    private fun store(values: Map<String, String>) {
        val dart = dart(launch().get())
        for ((key, value) in values) call(dart, channel, "write", mapOf("key" to key, "value" to value))
    }

    @Test
    fun dartWritesReadsAndDeletesEncryptedValues() {
        val dart = dart(launch().get())
        call(dart, channel, "write", mapOf("key" to "42login", "value" to "alice@example.org"))
        call(dart, channel, "write", mapOf("key" to "deviceInfo", "value" to "device-1"))
        assertEquals("alice@example.org", call(dart, channel, "read", mapOf("key" to "42login")).value)
        call(dart, channel, "delete", mapOf("key" to "deviceInfo"))
        assertNull(call(dart, channel, "read", mapOf("key" to "deviceInfo")).value)

        // single() fails unless the delete removed the other entry and nothing else was stored in
        // this file.
        val stored = storage.all.entries.single()
        assertEquals(prefix + "42login", stored.key)
        val bytes = Base64.decode(stored.value as String, Base64.DEFAULT)
        assertNotEquals("alice@example.org", String(bytes))
        // '142login' ends in '42login' and both end in 'login'; separate values for the two and
        // null for 'login' show that whole keys are matched.
        call(dart, channel, "write", mapOf("key" to "142login", "value" to "bob@example.org"))
        val decoder = SecurityDecoder(app)
        assertEquals("alice@example.org", decoder.decryptValue("42login"))
        assertEquals("bob@example.org", decoder.decryptValue("142login"))
        assertNull(decoder.decryptValue("login"))
    }

    @Test
    fun startDropsValuesThatDoNotDecrypt() {
        store(mapOf("good" to "kept"))
        // Written around the channel: a Base64 string the app did not encrypt, and an Int under
        // the same prefix.
        storage.edit().putString(prefix + "bad", "bm90IGVuY3J5cHRlZA==").putInt(prefix + "number", 5).commit()
        launch()
        assertEquals(setOf(prefix + "good"), storage.all.keys)
    }

    @Test
    fun totpFollowsRfc6238AndOffset() {
        val rfcSecret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
        val vectors = mapOf(
            59L to "287082", 1111111109L to "081804", 1111111111L to "050471",
            1234567890L to "005924", 2000000000L to "279037", 20000000000L to "353130"
        )
        for ((time, code) in vectors) {
            // now plus offset lands on the vector's moment: for 59 s the offset is 59000 minus
            // now. The L keeps time * 1000 in Long, since 2000000000 * 1000 already passes Int's
            // range.
            assertEquals(code, TotpGenerator.generate(app, rfcSecret, time * 1000 - System.currentTimeMillis()))
        }
        // A null offset makes the generator use the one stored here, so the 59 s moment gives the
        // first vector's code again.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
            .putLong("flutter.true_time_ntp_offset", 59000 - System.currentTimeMillis()).commit()
        assertEquals("287082", TotpGenerator.generate(app, rfcSecret, null))
    }

    private fun signedBy(signature: String): SigningInfo =
        Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature(signature))) }

    private fun install(packageName: String, signature: String) = shadowOf(app.packageManager).installPackage(
        PackageInfo().also {
            it.packageName = packageName
            it.applicationInfo = ApplicationInfo().also { info -> info.packageName = packageName }
            it.signingInfo = signedBy(signature)
        }
    )

    /**
     * A new provider per query, called as the given package with the login as selection; null
     * comes back for a null or empty cursor.
     */
    private fun query(caller: String, login: String?): String? {
        val provider = Robolectric.buildContentProvider(TotpCodeProvider::class.java).create().get()
        shadowOf(provider).setCallingPackage(caller)
        val cursor = provider.query(Uri.parse("content://lordaren.com.gaijinpass.totp"), null, login, null, null)
        return cursor?.takeIf { it.moveToFirst() }?.let { it.getString(it.getColumnIndex("code")) }
    }

    @Test
    fun totpCodeForTrustedApp() {
        store(mapOf("user_id_1" to "42", "42login" to "alice@example.org", "42secret" to secret))
        // The app gets the trusted caller's signature, so only that caller matches.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy("cafe")
        install("com.example.trusted", "cafe")

        // Codes are taken before and after the query, so a code change during it still passes.
        val before = TotpGenerator.generate(app, secret, null)
        val code = query("com.example.trusted", "alice@example.org")
        assertTrue(code in setOf(before, TotpGenerator.generate(app, secret, null)))
    }

    @Test
    fun totpCodeRefusedForUntrustedCallersAndUnknownOrDeletedUsers() {
        store(
            mapOf(
                "user_id_1" to "42", "42login" to "alice@example.org", "42secret" to secret,
                "user_id_2" to "43", "43login" to "bob@example.org", "43secret" to secret, "43isUserIdDeleted" to "true"
            )
        )
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy("cafe")
        install("com.example.trusted", "cafe")
        install("com.example.other", "beef")

        // Unknown login, deleted user, no selection, and a caller signed differently.
        assertNull(query("com.example.trusted", "carol@example.org"))
        assertNull(query("com.example.trusted", "bob@example.org"))
        assertNull(query("com.example.trusted", null))
        assertNull(query("com.example.other", "alice@example.org"))
    }
}
