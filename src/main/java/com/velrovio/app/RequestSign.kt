package com.velrovio.app

import android.content.Context
import java.net.HttpURLConnection
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HMAC-SHA256 signing headers for API requests. The HMAC key is stored as two XOR halves.
 */
object RequestSign {
    // XOR halves of the HMAC key (placeholder values).
    private val primary = intArrayOf(0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77, 0x08, 0x19, 0x2a, 0x3b, 0x4c, 0x5d, 0x6e, 0x7f, 0x10)
    private val secondary = intArrayOf(0x01, 0x12, 0x23, 0x34, 0x45, 0x56, 0x67, 0x78, 0x09, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e, 0x6f, 0x70)

    private val KEY_RE = Regex("[0-9a-fA-F]{64}")
    private val rand = SecureRandom()
    // Cached HMAC key. Threads may race to build it; the result is the same.
    @Volatile private var keyBuf: ByteArray? = null
    // Server clock offset read from the Flutter preferences; added to the device clock when signing.
    @Volatile private var clockOffsetMs = 0L

    private val key: ByteArray
        get() {
            keyBuf?.let { return it }
            val k = ByteArray(primary.size)
            for (i in primary.indices) k[i] = (primary[i] xor secondary[secondary.size - 1 - i]).toByte()
            keyBuf = k
            return k
        }

    private fun hex(bytes: ByteArray, n: Int = bytes.size): String =
        StringBuilder(n * 2).also { sb -> for (i in 0 until n) sb.append("%02x".format(bytes[i])) }.toString()

    private fun hmacHex(keyBytes: ByteArray, msg: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(keyBytes, "HmacSHA256"))
        return hex(mac.doFinal(msg.toByteArray(Charsets.UTF_8)))
    }

    private fun tail16(token: String): String = if (token.length <= 16) token else token.substring(token.length - 16)

    /** Nonce from 8 random bytes. */
    fun nonce(): String = ByteArray(8).also { rand.nextBytes(it) }.let(::hex)

    /** Base signature over the timestamp, nonce and token tail. */
    fun sign(ts: String, nonce: String, token: String): String =
        hmacHex(key, "1\n$ts\n$nonce\n${tail16(token)}").substring(0, 32)

    /** Device proof keyed by the device key; null when the key is missing or malformed. */
    fun deviceProof(deviceKey: String?, ts: String, nonce: String, token: String, platform: String = "android"): String? {
        if (deviceKey.isNullOrEmpty() || !KEY_RE.matches(deviceKey)) return null
        val p = platform.trim().lowercase(Locale.ROOT)
        val payload = buildList {
            add("2"); add(ts); add(nonce); add(tail16(token))
            if (p.isNotEmpty()) add(p)
        }.joinToString("\n")
        return hmacHex(deviceKey.lowercase(Locale.ROOT).toByteArray(Charsets.UTF_8), payload).substring(0, 32)
    }

    data class Headers(val ts: String, val nonce: String, val sign: String, val proof: String?, val platform: String)

    /** Builds all signing headers for one request. [nowMs] defaults to the device
     *  clock plus the stored server offset (see [clockOffsetMs]). */
    fun create(
        token: String,
        deviceKey: String? = null,
        nowMs: Long = System.currentTimeMillis() + clockOffsetMs,
        nonce: String = nonce(),
        platform: String = "android",
    ): Headers {
        val ts = nowMs.toString()
        val p = platform.trim().lowercase(Locale.ROOT).ifEmpty { "android" }
        return Headers(ts = ts, nonce = nonce, sign = sign(ts, nonce, token), proof = deviceProof(deviceKey, ts, nonce, token, p), platform = p)
    }

    /** Loads the clock offset and returns the stored device key if it is well-formed. */
    fun deviceKeyFromPrefs(ctx: Context): String? {
        val p = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        clockOffsetMs = p.getLong("flutter.kxbRequestClockOffsetMs", 0L)
        val raw = p.getString("flutter.kxbDeviceKey", null) ?: return null
        return raw.takeIf { KEY_RE.matches(it) }
    }

    /** Sets the signing headers on [conn]. */
    fun apply(conn: HttpURLConnection, token: String, deviceKey: String?) {
        val h = create(token, deviceKey)
        conn.setRequestProperty("X-Kxb-Ts", h.ts)
        conn.setRequestProperty("X-Kxb-Nonce", h.nonce)
        conn.setRequestProperty("X-Kxb-Sign", h.sign)
        if (h.proof != null) conn.setRequestProperty("X-Kxb-Proof", h.proof)
        conn.setRequestProperty("X-Kxb-Platform", h.platform)
    }
}
