package com.velrovio.app

/**
 * A quiet period always picks the quiet channel, even when alert is set.
 */
fun messageNotificationChannel(
    alert: Boolean,
    quietPeriod: Boolean,
    previousChannel: String?,
): String = when {
    quietPeriod -> "kxb_messages_quiet"
    alert -> "kxb_messages"
    // Keep the alerting channel if the previous notification already used it.
    previousChannel == "kxb_messages" -> "kxb_messages"
    else -> "kxb_messages_quiet"
}
