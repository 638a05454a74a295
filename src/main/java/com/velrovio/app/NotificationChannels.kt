/*
 * Creates the app's notification channels on API 26 and later and reports whether the user has
 * blocked one. ensureAll cancels a leftover notification and deletes two retired channel ids, then
 * creates all five channels. The public Context overloads get the manager and call the matching
 * private NotificationManager overload. Android keeps an existing channel's behaviour settings
 * when the same id is created again, so the sound, vibration and importance set here take effect
 * only when a channel is first created.
 */
package com.velrovio.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** 通知频道：消息 / 离线推送 / 后台连接 / 勿扰 / 客服 */
object NotificationChannels {
    const val MSG_ID = "kxb_messages"
    const val MSG_NAME = "频道消息"
    const val MSG_DESC = "在线时即时提醒"

    const val QUIET_ID = "kxb_messages_quiet"
    const val QUIET_NAME = "勿扰"
    const val QUIET_DESC = "夜间时段静音提醒"

    const val KEEPALIVE_ID = "kxb_keepalive_v2"
    const val KEEPALIVE_NAME = "后台连接"
    const val KEEPALIVE_DESC = "保持连接，可选"

    const val OFFLINE_ID = "kxb_jiguang_push_v4"
    const val OFFLINE_NAME = "离线推送"
    const val OFFLINE_DESC = "长连接不可用时的补充提醒"

    const val STAFF_ID = "kxb_staff"
    const val STAFF_NAME = "客服"
    const val STAFF_DESC = "客服消息提醒"

    fun ensureAll(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 清理旧的常驻通知和已废弃的频道
        try { nm.cancel(9401) } catch (_: Exception) {}
        // Each deletion has its own try, so a failure on one id does not skip the other id or the
        // channel creation below.
        listOf("kxb_keepalive", "kxb_screen_wake").forEach {
            try { nm.deleteNotificationChannel(it) } catch (_: Exception) {}
        }
        ensureMsg(nm)
        ensureOffline(nm)
        ensureKeepAlive(nm)
        ensureQuiet(nm)
        ensureStaff(nm)
    }

    /**
     * These Context overloads let a caller set up a single channel without running the
     * cancel-and-delete cleanup in ensureAll.
     */
    fun ensureMsg(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        ensureMsg(nm(ctx))
    }

    fun ensureQuiet(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        ensureQuiet(nm(ctx))
    }

    fun ensureKeepAlive(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        ensureKeepAlive(nm(ctx))
    }

    fun ensureOffline(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        ensureOffline(nm(ctx))
    }

    private fun nm(ctx: Context) =
        ctx.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun ensureMsg(nm: NotificationManager) {
        // Maximum importance with sound and vibration turned off gives a silent heads-up alert,
        // and the single-zero pattern adds no vibration time.
        val ch = NotificationChannel(MSG_ID, MSG_NAME, NotificationManager.IMPORTANCE_MAX).apply {
            description = MSG_DESC
            setSound(null, null)
            enableVibration(false)
            vibrationPattern = longArrayOf(0)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(ch)
    }

    private fun ensureOffline(nm: NotificationManager) {
        // If the channel already exists, only its name and description are refreshed before it is
        // passed back, so any importance or sound the user chose stays. A new channel gets high
        // importance and, unlike the other channels here, keeps the default sound.
        val old = nm.getNotificationChannel(OFFLINE_ID)
        if (old != null) {
            old.name = OFFLINE_NAME
            old.description = OFFLINE_DESC
            nm.createNotificationChannel(old)
            return
        }
        val ch = NotificationChannel(OFFLINE_ID, OFFLINE_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
            description = OFFLINE_DESC
            enableVibration(false)
            vibrationPattern = longArrayOf(0)
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(ch)
    }

    private fun ensureKeepAlive(nm: NotificationManager) {
        // Low importance, no badge and secret lock-screen visibility keep this channel
        // unobtrusive.
        val ch = NotificationChannel(KEEPALIVE_ID, KEEPALIVE_NAME, NotificationManager.IMPORTANCE_LOW).apply {
            description = KEEPALIVE_DESC
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_SECRET
        }
        nm.createNotificationChannel(ch)
    }

    private fun ensureQuiet(nm: NotificationManager) {
        val ch = NotificationChannel(QUIET_ID, QUIET_NAME, NotificationManager.IMPORTANCE_LOW).apply {
            description = QUIET_DESC
            enableVibration(false)
            setSound(null, null)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(ch)
    }

    private fun ensureStaff(nm: NotificationManager) {
        val ch = NotificationChannel(STAFF_ID, STAFF_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
            description = STAFF_DESC
            enableVibration(false)
            setSound(null, null)          // 静音:只弹屏 不响铃不震
            setShowBadge(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(ch)
    }

    /** App 级通知或该频道被用户关闭 → false；频道不存在或出错时保守返回 true */
    fun isChannelUserEnabled(ctx: Context, channelId: String): Boolean {
        // Before API 26 there are no per-channel switches, so the answer is true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return try {
            val nm = nm(ctx)
            if (!nm.areNotificationsEnabled()) return false
            // A missing channel yields null, and null != IMPORTANCE_NONE is true. For example, an
            // unknown id returns true, while a channel the user set to none returns false.
            nm.getNotificationChannel(channelId)?.importance != NotificationManager.IMPORTANCE_NONE
        } catch (_: Exception) {
            true
        }
    }

    fun isOfflinePushAllowed(ctx: Context): Boolean = isChannelUserEnabled(ctx, OFFLINE_ID)
}
