/*
 * Versioned settings whose flag bits enable sound, vibration and a quiet window in minutes of the
 * day.
 */
package com.velrovio.app

data class PresentationSettings(
    val version: Int,
    val flags: Int,
    val start: Int,
    val end: Int,
) {
    val sound: Boolean get() = flags and 1 != 0
    val vibrate: Boolean get() = flags and 2 != 0

    fun quiet(minute: Int): Boolean {
        if (flags and 4 == 0) return false
        // Start 1320, end 420 wraps midnight: 1400 and 100 are quiet; equal bounds mean all day.
        return when {
            start == end -> true
            start < end -> minute in start until end
            else -> minute >= start || minute < end
        }
    }

    fun valid(): Boolean = version >= 0 && flags in 0..7 && start in 0..1439 && end in 0..1439

    fun accepts(next: PresentationSettings): Boolean = next.valid() && next.version >= version
}
