/*
 * Tracks recent notifications newest-first plus a set of seen keys, rejecting repeats in accept
 * and trimming both collections to their caps. The other methods only remove entries, and both
 * collections are public and mutable.
 */
package com.velrovio.app

/**
 * 通知账本：最多保留 40 条(新条目在前),已见 key 最多 1000 个;预览取前 3 条。
 */
class NotificationLedger(
    initial: List<NotificationEntry> = emptyList(),
    seen: Collection<String> = emptyList(),
) {
    val entries: MutableList<NotificationEntry> = initial.take(40).toMutableList()
    /**
     * Insertion order makes first() the oldest key, which is what the trim in accept evicts.
     */
    val seenKeys = LinkedHashSet(seen)

    /** @return 新条目 true；重复(同 key 已见过,或 3 秒内同老师同类同文)false */
    fun accept(entry: NotificationEntry): Boolean {
        if (entry.messageId > 0 && !seenKeys.add(entry.key)) return false
        if (entry.messageId <= 0) {
            // Without a message id, a repeat means the same teacher, kind and text with at 0 to
            // 2999 ms after an existing entry. For example, an old entry at 1000 rejects a new one
            // at 3999 but not at 4000.
            val duplicate = entries.any { old ->
                old.teacherId == entry.teacherId &&
                    old.kind == entry.kind &&
                    old.text == entry.text &&
                    (entry.at - old.at) in 0L..2999L
            }
            if (duplicate) return false
        }
        entries.add(0, entry)
        while (entries.size > 40) {
            entries.removeAt(entries.lastIndex)
        }
        while (seenKeys.size > 1000) {
            seenKeys.remove(seenKeys.first())
        }
        return true
    }

    fun dismiss(keys: Set<String>) {
        entries.removeAll { it.key in keys }
    }

    fun clearTeacher(teacherId: Int) {
        entries.removeAll { it.teacherId == teacherId }
    }

    fun preview(): NotificationPreview = NotificationPreview(
        entries.take(3),
        (entries.size - 3).coerceAtLeast(0),
    )

    fun reconcileVisible(activeKeys: Set<String>, summaryVisible: Boolean) {
        if (!summaryVisible) entries.removeAll { it.key !in activeKeys }
    }
}
