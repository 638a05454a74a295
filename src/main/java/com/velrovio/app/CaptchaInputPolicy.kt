/*
 * Checks captcha URLs and proof payloads. isPage validates the URL shape, samePage also matches
 * host and port against a page, and isProof bounds the payload size.
 */
package com.velrovio.app

import java.net.URI

// 只接受 https、有主机、无 userinfo、无 query 的验证页地址。
object CaptchaInputPolicy {
    private const val PATH = "/api/security-captcha"

    /**
     * Unparseable input yields false rather than throwing.
     */
    fun isPage(raw: String): Boolean {
        return try {
            val u = URI(raw)
            // The path must match exactly, so a trailing slash fails.
            u.scheme == "https" && !u.host.isNullOrBlank() && u.rawUserInfo == null &&
                u.path == PATH && u.rawQuery.isNullOrEmpty()
        } catch (_: Exception) { false }
    }

    fun samePage(raw: String, page: String): Boolean {
        return try {
            val a = URI(raw)
            val b = URI(page)
            // Only raw is validated. A port of -1 means absent, so an implicit port and an
            // explicit :443 differ.
            isPage(raw) && a.host == b.host && a.port == b.port
        } catch (_: Exception) { false }
    }

    /**
     * The limit counts UTF-8 bytes, not characters, so each CJK character uses 3 of the 32768.
     */
    fun isProof(raw: String) = raw.isNotEmpty() && raw.toByteArray(Charsets.UTF_8).size <= 32768
}
