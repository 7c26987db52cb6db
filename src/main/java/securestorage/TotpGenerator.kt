package securestorage

import android.content.Context
import org.apache.commons.codec.binary.Base32
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * RFC 6238 codes (HMAC-SHA1, 30 s steps, 6 digits) from a Base32 secret.
 */
object TotpGenerator {
    /**
     * The clock is shifted by offset in ms; a null offset takes the one the Flutter app stored.
     */
    fun generate(context: Context, secret: String, offset: Long?): String {
        val shift = offset ?: context
            .getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getLong("flutter.true_time_ntp_offset", 0)
        val step = (System.currentTimeMillis() + shift) / 30000
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(Base32().decode(secret), "HmacSHA1"))
        val hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
        val start = hash[hash.size - 1].toInt() and 0xf
        val binary = ByteBuffer.wrap(hash, start, 4).int and 0x7fffffff
        return (binary % 1000000).toString().padStart(6, '0')
    }
}
