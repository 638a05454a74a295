package com.velrovio.app

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Decides whether a notification's `sentAt` timestamp is older than
 * [MAX_AGE_MS]. Accepts numeric epoch values (seconds or milliseconds)
 * and ISO-like date-time strings.
 */
object ChannelNotificationFreshness {
  /** 10 minutes. */
  private const val MAX_AGE_MS: Long = 10 * 60 * 1000

  private val digits = Regex("^\\d+$")
  private val timestamp = Regex(
    "^(\\d{4}-\\d{2}-\\d{2})[ T](\\d{2}:\\d{2})(?::(\\d{2}))?" +
      "(?:[.,](\\d+))?([Zz]|[+-]\\d{2}:?\\d{2})?$"
  )

  /**
   * true  = send is older than [MAX_AGE_MS]
   * false = within the window
   * null  = `sentAt` missing/unparseable
   */
  fun isExpired(sentAt: String?, nowMs: Long = System.currentTimeMillis()): Boolean? {
    val sentMs = parseEpochMs(sentAt) ?: return null
    // Exactly ten minutes counts as expired; a future sentAt gives a negative age and is not
    // expired.
    return nowMs - sentMs >= MAX_AGE_MS
  }

  private fun parseEpochMs(raw: String?): Long? {
    if (raw == null) return null
    val value = raw.trim()
    if (value.isEmpty()) return null
    // Numeric epoch values: values below 10^12 are taken as seconds.
    if (value.matches(digits)) {
      // Values up to 10^9, and digit strings too long for a Long, are rejected.
      val raw = value.toLongOrNull()?.takeIf { it > 1_000_000_000 } ?: return null
      // For example, 1700000000 becomes 1700000000000 ms.
      return if (raw < 1_000_000_000_000) raw * 1000 else raw
    }
    val match = timestamp.matchEntire(value) ?: return null
    val date = match.groupValues[1]
    val time = match.groupValues[2]
    val seconds = match.groupValues[3].ifEmpty { "00" }
    // Only milliseconds are kept: ".5" becomes 500, ".123456" becomes 123.
    val fraction = match.groupValues[4].take(3).padEnd(3, '0')
    val zone = when (val rawZone = match.groupValues[5]) {
      "" -> "+0800" // no offset given: assume UTC+8
      "Z", "z" -> "+0000"
      else -> rawZone.replace(":", "")
    }
    val normalized = "${date}T${time}:${seconds}.${fraction}$zone"
    // With leniency off, out-of-range fields such as month 13 fail to parse.
    val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT)
      .apply { isLenient = false }
    return runCatching { parser.parse(normalized)?.time }.getOrNull()
  }
}
