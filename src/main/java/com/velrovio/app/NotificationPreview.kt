/*
 * Holds the notification rows to show plus a count of those left out.
 */
package com.velrovio.app

data class NotificationPreview(
    val rows: List<NotificationEntry>,
    val hiddenCount: Int,
)
