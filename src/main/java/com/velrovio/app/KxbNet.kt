package com.velrovio.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import org.json.JSONObject

/**
 * HTTP helper for the pinned origin. For HTTPS requests to that origin it walks
 * a list of candidates (last good IP, system DNS, baked IPs, relay host) and
 * checks a public-key pin whenever it dials an IP directly.
 */
object KxbNet {

    private const val PRIMARY_HOST = "origin.example"
    private const val RELAY_HOST = "relay.origin.example"
    private const val RELAY_SYSTEM = "relay"
    private const val SYSTEM = ""

    // System DNS answers that are never dialed.
    private val DEAD_IPS = setOf("203.0.113.1", "203.0.113.2")

    // Fallback addresses tried when they are not already part of the DNS answer.
    private val BAKED_IPS = listOf("203.0.113.10", "203.0.113.11")

    // Candidate -> time until which it is skipped after a standby reply.
    private val standbyUntil = ConcurrentHashMap<String, Long>()
    /**
     * Three minutes, 180,000 ms, during which a candidate that gave a standby reply is skipped.
     */
    private const val STANDBY_HOLD_MS = 3 * 60_000L

    // Relay addresses, dialed as "relay:<ip>"; bare "relay" uses system DNS for the relay host.
    private val RELAY_IPS = listOf("203.0.113.11")

    // How long a successful relay call keeps relay candidates in front.
    private const val RELAY_HINT_MS = 10 * 60_000L
    @Volatile private var relayHintUntil = 0L

    // SHA-256 of the accepted SubjectPublicKeyInfo, Base64 encoded.
    private val PINS = setOf(
        "LoMHBotttiDko50Gi13uXW71eIy7LAttI+rYT8wXF4w=",
        "fk6IOKit1ild5647BH06ujSIq5XbCgqlbYl6ANhhi88=",
        "C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
        "diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=",
        "K7rZOrXHknnsEhUH8nLL4MZkejquUuIvOIr6tCa0rbo=",
        "bdrBhpj38ffhxpubzkINl0rG+UyossdhcBYj+Zx2fcc=",
        "kZwN96eHtZftBWrOZUsd6cA4es80n3NzSk/XtYz2EqQ=",
        "AlSQhgtJirc8ahLyekmtX+Iw+v46yPYRLJt9Cq1GlB0=",
    )

    /** True for the primary host and its subdomains. */
    private fun isPinnedHost(h: String): Boolean {
        val s = h.lowercase()
        // The dot prefix keeps names like "xorigin.example" from matching, while
        // "api.origin.example" does.
        return s == PRIMARY_HOST || s.endsWith(".$PRIMARY_HOST")
    }

    /** System DNS answers with the dead set filtered out; empty on lookup failure. */
    private fun systemIps(host: String): List<String> = try {
        InetAddress.getAllByName(host).mapNotNull { it.hostAddress }
            .filter { it !in DEAD_IPS }
    } catch (_: Exception) {
        emptyList()
    }

    private fun isStandby(ip: String): Boolean {
        val until = standbyUntil[ip] ?: return false
        // Expired entries are removed lazily, on the next check.
        if (System.currentTimeMillis() < until) return true
        standbyUntil.remove(ip)
        return false
    }

    /** A standby reply is marked by the X-Kxb-Role header or a 503 with {"code":"STANDBY"}. */
    private fun isStandbyReply(conn: HttpURLConnection, code: Int): Boolean {
        val role = conn.getHeaderField("X-Kxb-Role")
        if (role != null && role.equals("standby", ignoreCase = true)) return true
        if (code != 503) return false
        return try {
            val body = (conn.errorStream ?: return false).use { it.readBytes() }
            JSONObject(String(body, Charsets.UTF_8)).optString("code") == "STANDBY"
        } catch (_: Exception) {
            false
        }
    }

    /** Stored relay-first flag; any read error counts as false. */
    private fun relayFlag(prefs: SharedPreferences): Boolean =
        try {
            prefs.getBoolean("flutter.kxbRelay", false)
        } catch (_: Exception) {
            false
        }

    /** Configures the connection, writes the optional body and forces the response. */
    private fun attempt(
        conn: HttpURLConnection,
        body: ByteArray?,
        setup: (HttpURLConnection) -> Unit,
    ): HttpURLConnection {
        setup(conn)
        if (body != null) {
            conn.doOutput = true
            conn.setFixedLengthStreamingMode(body.size)
            conn.outputStream.use { it.write(body) }
        }
        // Reading the code forces the request out, so connect and TLS failures surface here as
        // IOException.
        conn.responseCode
        return conn
    }

    /**
     * Runs the request. Non-HTTPS or non-pinned URLs go straight through.
     * Otherwise candidates are tried in order until one gives a usable reply;
     * standby replies and relay 502..504 replies move on to the next candidate.
     * Throws the last error when every candidate fails.
     */
    fun execute(
        ctx: Context,
        url: String,
        body: ByteArray? = null,
        setup: (HttpURLConnection) -> Unit,
    ): HttpURLConnection {
        val u = URL(url)
        if (u.protocol != "https" || !isPinnedHost(u.host)) {
            return attempt(u.openConnection() as HttpURLConnection, body, setup)
        }

        val systemIps = systemIps(u.host)
        val prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val goodIp = prefs.getString("flutter.kxbGoodIp", null)
            ?.takeIf { it.isNotBlank() && it !in DEAD_IPS }

        // Direct candidates: saved good IP, system DNS, then baked IPs not already covered.
        val direct = ArrayList<String>()
        if (goodIp != null && goodIp !in systemIps) direct.add(goodIp)
        if (systemIps.isNotEmpty()) direct.add(SYSTEM)
        for (baked in BAKED_IPS) {
            if (baked !in systemIps && baked !in direct) direct.add(baked)
        }

        // Only the exact primary host gets relays; subdomains try direct candidates only. The
        // relay URL keeps protocol, port and path with query.
        val (relayUrl, relayCandidates) = if (u.host.equals(PRIMARY_HOST, ignoreCase = true)) {
            val candidates = listOf(RELAY_SYSTEM) + RELAY_IPS.map { "relay:$it" }
            URL(u.protocol, RELAY_HOST, u.port, u.file) to candidates
        } else {
            null to emptyList()
        }
        // Relays go first when the stored flag is set or a recent relay success is still within
        // its hint window.
        val relayFirst = relayCandidates.isNotEmpty() &&
            (relayFlag(prefs) || System.currentTimeMillis() < relayHintUntil)
        var lastError: IOException? = null
        val walk = if (relayFirst) {
            relayCandidates + direct
        } else {
            direct + relayCandidates
        }
        for (ip in walk) {
            // Holds are keyed by candidate string, so "relay:x" and a direct "x" are held
            // separately.
            if (isStandby(ip)) continue
            val viaRelay = ip == RELAY_SYSTEM || ip.startsWith("relay:")
            val c = when {
                // This opens the URL unchanged, so the platform resolves and verifies the host; no
                // pin check is added.
                ip == SYSTEM -> u.openConnection() as HttpURLConnection
                ip == RELAY_SYSTEM -> relayUrl!!.openConnection() as HttpURLConnection
                viaRelay -> openIp(relayUrl!!, ip.removePrefix("relay:"))
                else -> openIp(u, ip)
            }
            try {
                val out = attempt(c, body, setup)
                val code = out.responseCode
                val standby = isStandbyReply(out, code)
                // Through a relay, 502..504 counts as a failed candidate; direct 5xx replies other
                // than standby go back to the caller.
                if (viaRelay && !standby && code in 502..504) {
                    out.disconnect()
                    lastError = IOException("relay $code")
                    continue
                }
                if (standby) {
                    standbyUntil[ip] = System.currentTimeMillis() + STANDBY_HOLD_MS
                    out.disconnect()
                    // Forget the saved good IP only if it is still the one that replied.
                    if (!viaRelay && ip != SYSTEM && ip == goodIp) {
                        // Compare and remove under one lock, so a newer saved IP is never cleared
                        // by a stale reply.
                        synchronized(this) {
                            if (prefs.getString("flutter.kxbGoodIp", null) == ip) {
                                prefs.edit().remove("flutter.kxbGoodIp").apply()
                            }
                        }
                    }
                    val label = if (ip == SYSTEM) "system dns" else ip
                    lastError = IOException("standby: $label")
                    continue
                }
                // A usable reply lifts any hold on this candidate.
                standbyUntil.remove(ip)
                // The hint is set only when a relay wins in direct-first order, so in relay-first
                // order it lapses and direct candidates lead again.
                if (viaRelay && !relayFirst) {
                    relayHintUntil = System.currentTimeMillis() + RELAY_HINT_MS
                }
                // For subdomains the order is always direct-first, so a direct success there also
                // clears a hint set by the primary host.
                if (!viaRelay && !relayFirst) {
                    relayHintUntil = 0L
                }
                return out
            } catch (e: IOException) {
                lastError = e
                c.disconnect()
            }
        }
        // lastError stays null only when every candidate was skipped or none existed.
        throw lastError ?: IOException("服务器维护中")
    }

    /** Dials [ip] directly while using the real host of [u] for SNI, Host and
     *  hostname verification; the peer chain must also match a pin. */
    private fun openIp(u: URL, ip: String): HttpURLConnection {
        val real = u.host
        // The IP replaces the host; port and path with query carry over.
        val c = URL(u.protocol, ip, u.port, u.file).openConnection() as HttpsURLConnection
        c.sslSocketFactory = SniFactory(c.sslSocketFactory, real)
        // Both checks must pass: the certificate must name the real host and the chain must carry
        // a pinned key.
        c.hostnameVerifier = HostnameVerifier { _, s ->
            HttpsURLConnection.getDefaultHostnameVerifier().verify(real, s) &&
                pinned(s.peerCertificates)
        }
        // The server sees the real host, not the dialed IP.
        c.setRequestProperty("Host", real)
        return c
    }

    private fun pinned(chain: Array<Certificate>): Boolean =
        chain.any { cert ->
            val encoded = (cert as? X509Certificate)?.publicKey?.encoded
            encoded != null &&
                Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(encoded),
                    Base64.NO_WRAP,
                ) in PINS
        }

    /** Layers TLS over an existing socket with [host] as the peer name, so SNI
     *  carries the real host while the TCP connection goes to an IP. */
    private class SniFactory(
        private val d: SSLSocketFactory,
        private val host: String,
    ) : SSLSocketFactory() {
        override fun getDefaultCipherSuites(): Array<String> = d.defaultCipherSuites
        override fun getSupportedCipherSuites(): Array<String> = d.supportedCipherSuites
        /**
         * Only the layered overload renames the peer; the others pass through.
         */
        override fun createSocket(s: Socket, h: String, p: Int, auto: Boolean): Socket =
            d.createSocket(s, host, p, auto)
        override fun createSocket(h: String, p: Int): Socket = d.createSocket(h, p)
        override fun createSocket(h: String, p: Int, lA: InetAddress, lP: Int): Socket =
            d.createSocket(h, p, lA, lP)
        override fun createSocket(a: InetAddress, p: Int): Socket = d.createSocket(a, p)
        override fun createSocket(a: InetAddress, p: Int, lA: InetAddress, lP: Int): Socket =
            d.createSocket(a, p, lA, lP)
    }
}
