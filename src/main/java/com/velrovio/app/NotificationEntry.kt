/*
 * Immutable record of one received notification, whose key lets NotificationLedger spot repeats.
 */
package com.velrovio.app

/** 账本条目(key:messageId>0 时为 kind+messageId;否则 kind+teacherId+at+text hash) */
data class NotificationEntry(
    val teacherId: Int, val name: String, val text: String, val at: Long,
    val messageId: Int = 0, val kind: String = "channel",
) {
    val key: String get() = if (messageId > 0) "$kind:$messageId" else "$kind:$teacherId:$at:${text.hashCode()}"
}
