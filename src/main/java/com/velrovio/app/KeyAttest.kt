/*
 * Generates a P-256 signing key in AndroidKeyStore, bound to a hex challenge from the caller, and
 * returns its attestation certificate chain as Base64 strings along with device brand, model,
 * release and SDK level. run first decodes the challenge and deletes any earlier key under the
 * fixed alias. It then tries StrongBox when the feature exists, falls back to the regular
 * keystore, and finally reads the chain. Each outcome is a map whose status is ok, temp or
 * unsupported, so callers can tell retryable failures from permanent ones.
 */
package com.velrovio.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.ECGenParameterSpec

/**
 * 硬件密钥证明（KeyAttestation）探针。
 *
 * 用 AndroidKeyStore 生成一枚 EC 密钥，把平台证书链返回。
 */
object KeyAttest {
    /**
     * A fixed alias means each run replaces the previous attestation key instead of adding
     * another.
     */
    private const val ALIAS = "kxb_hw_attest"

    private fun hexToBytes(s: String): ByteArray? {
        // Accepts an even number of hex digits, at most 256 (128 bytes), in either case. For
        // example, "0aFF" becomes bytes 0x0A, 0xFF, while "abc" or "zz" gives null.
        if (s.length % 2 != 0 || s.length > 256 || !s.matches(Regex("^[0-9a-fA-F]+$"))) return null
        return ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    private fun generate(challenge: ByteArray, strongBox: Boolean) {
        // setAttestationChallenge puts the challenge into the attestation extension of the leaf
        // certificate, which is how a verifier links the chain to its nonce.
        val b = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAttestationChallenge(challenge)
        // StrongBox is requested only on API 28+, where setIsStrongBoxBacked exists.
        if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            b.setIsStrongBoxBacked(true)
        }
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        kpg.initialize(b.build())
        // The returned key pair is discarded; afterwards only the keystore entry and its
        // certificate chain are used.
        kpg.generateKeyPair()
    }

    /**
     * 生成密钥并拿证书链。
     * [challengeHex]: 十六进制的挑战 nonce。
     * status: ok=拿到证书链 / temp=暂时失败，可重试 / unsupported=不支持，不再试。
     */
    fun run(ctx: Context, challengeHex: String): Map<String, Any?> {
        // Every return adds its status-specific entries to this base map, so the device fields
        // appear in every result.
        val base = mapOf(
            "brand" to Build.BRAND,
            "model" to Build.MODEL,
            "release" to Build.VERSION.RELEASE,
            "sdk" to Build.VERSION.SDK_INT,
        )
        // A malformed challenge is reported as temp, not unsupported.
        val challenge = hexToBytes(challengeHex)
            ?: return base + mapOf("status" to "temp", "reason" to "挑战格式不对")

        val ks = try {
            KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }
        } catch (e: Exception) {
            return base + mapOf("status" to "unsupported", "reason" to "没有 AndroidKeyStore：${e.javaClass.simpleName}")
        }
        // Deleting first ensures that the chain read later belongs to a key generated with this
        // challenge.
        try { if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS) } catch (_: Exception) {}

        // 支持 StrongBox 时优先用，失败再回退普通 KeyStore。
        var strong = false
        var genErr: Exception? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        ) {
            try {
                // If StrongBox generation throws, that exception is dropped: only the fallback's
                // error can become genErr, and strong stays false.
                generate(challenge, true)
                strong = true
            } catch (e: Exception) {
                try {
                    generate(challenge, false)
                } catch (e2: Exception) {
                    genErr = e2
                }
            }
        } else {
            try {
                generate(challenge, false)
            } catch (e: Exception) {
                genErr = e
            }
        }

        if (genErr != null) {
            val name = genErr.javaClass.simpleName
            // UnsupportedOperationException 或 attestation not supported = 不支持；
            // 其余生成失败当暂时失败。
            val unsupported = genErr is UnsupportedOperationException ||
                    (genErr.message ?: "").contains("attestation", true) &&
                    (genErr.message ?: "").contains("not supported", true)
            // && binds tighter than ||, so the message must contain both phrases, matched
            // case-insensitively. "Attestation NOT SUPPORTED" counts as unsupported, while "not
            // supported" alone is temp. The reason string is capped at 80 characters.
            return base + mapOf(
                "status" to if (unsupported) "unsupported" else "temp",
                "reason" to "生成密钥失败：$name".take(80),
            )
        }

        val chain = try {
            ks.getCertificateChain(ALIAS)
        } catch (_: Exception) {
            null
        }
        // A failed read, or a chain with fewer than two certificates, falls through to
        // unsupported.
        if (chain != null && chain.size >= 2) {
            return base + mapOf(
                "status" to "ok",
                "chain" to chain.map { Base64.encodeToString(it.encoded, Base64.NO_WRAP) },
                "strongbox" to strong,
            )
        }
        // 拿不到证书链当作不支持。
        return base + mapOf("status" to "unsupported", "reason" to "系统没有返回证明证书链")
    }
}
