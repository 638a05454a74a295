/*
 * Collects notification-related device and app state into one map: app notification permission,
 * the state of two channels, battery and background restrictions, ringer mode, the keep-alive
 * flag, and device and build details. Where an API level lacks a query, the value is null or a
 * fixed default.
 */
package com.velrovio.app

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat

object NotificationSystemStatus {
    fun read(ctx: Context): Map<String, Any?> {
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channels = listOf("kxb_messages", "kxb_jiguang_push_v4").associateWith { id ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mapOf("enabled" to true, "importance" to null)
            } else {
                val channel = manager.getNotificationChannel(id)
                // A channel that has not been created yields null for both enabled and importance.
                mapOf("enabled" to channel?.let { it.importance != NotificationManager.IMPORTANCE_NONE },
                    "importance" to channel?.importance)
            }
        }
        val packageInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // isBackgroundRestricted needs API 28, so older versions report null.
        val backgroundRestricted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            (ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .isBackgroundRestricted
        } else null
        return mapOf(
            "notifications" to NotificationManagerCompat.from(ctx).areNotificationsEnabled(),
            "channels" to channels,
            "androidBatteryExempt" to (ctx.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .isIgnoringBatteryOptimizations(ctx.packageName),
            "oemPowerPolicy" to "unknown",
            "autoStart" to "unknown",
            "floatingNotifications" to "unknown",
            "lockscreenContent" to "unknown",
            "hasAutoStartSetting" to NotificationGuideRoutes.hasAutoStartSetting(),
            "ringerMode" to (ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode,
            "bgRestricted" to backgroundRestricted,
            "serviceRunning" to KeepAliveService.running,
            "manufacturer" to Build.MANUFACTURER,
            "brand" to Build.BRAND,
            "model" to Build.MODEL,
            "osVersion" to "Android ${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT} / build=${Build.DISPLAY}",
            "appVersion" to packageInfo.versionName,
            "sdk" to Build.VERSION.SDK_INT,
        )
    }
}
