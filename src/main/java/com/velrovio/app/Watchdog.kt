/*
 * Keeps the keep-alive service running by arming wakeup alarms on the elapsed-realtime clock that
 * broadcast to KeepAliveReceiver. schedule arms either a short restart alarm or the periodic
 * heartbeat. onAlarm restarts the service when it is not running, reports an event, runs a
 * fallback poll and re-arms the heartbeat, so each alarm sets up the next. The chain stops once
 * ReceptionState reports disabled or cancel removes both alarms.
 */
package com.velrovio.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

/**
 * 看门狗：用 AlarmManager 周期拉起常驻服务的最后一道保险。
 */
object Watchdog {
    /**
     * Both actions share this request code; PendingIntent matching compares the action, so restart
     * and heartbeat alarms are separate and rescheduling one replaces only its own.
     */
    private const val REQ = 71
    /**
     * 3 × 60 × 1000 = 180000 ms between heartbeats.
     */
    private const val INTERVAL_MS = 3L * 60 * 1000L
    private const val RESTART_DELAY_MS = 2500L

    private fun pi(ctx: Context, action: String): PendingIntent {
        val i = Intent(ctx, KeepAliveReceiver::class.java).setAction(action)
        return PendingIntent.getBroadcast(
            ctx, REQ, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** 取消所有看门狗。 */
    fun cancel(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancelling needs a PendingIntent equal to the scheduled one, so it is rebuilt with the
        // same action and request code.
        try { am.cancel(pi(ctx, "com.velrovio.app.action.KEEPALIVE_WATCHDOG")) } catch (_: Exception) {}
        try { am.cancel(pi(ctx, "com.velrovio.app.action.KEEPALIVE_RESTART")) } catch (_: Exception) {}
    }

    /** 调度看门狗闹钟。immediateRestart=true 用于立即拉起（短延迟），否则用周期心跳。 */
    fun schedule(ctx: Context, immediateRestart: Boolean) {
        val app = ctx.applicationContext
        // No alarm is armed while reception is disabled, which ends the chain.
        if (!ReceptionState.isEnabled(app)) return
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val action = if (immediateRestart) "com.velrovio.app.action.KEEPALIVE_RESTART"
        else "com.velrovio.app.action.KEEPALIVE_WATCHDOG"
        val delay = if (immediateRestart) RESTART_DELAY_MS else INTERVAL_MS
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes; a restart
        // fires 2500 ms out, a heartbeat 180000 ms.
        val trigger = SystemClock.elapsedRealtime() + delay
        val intent = pi(app, action)
        try {
            // Below API 31 this always takes the inexact branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, intent,
                )
            } else {
                am.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, intent,
                )
            }
        } catch (_: SecurityException) {
            // Fall back to an inexact alarm.
            try { am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, trigger, intent) }
            catch (_: Exception) {}
        } catch (_: Exception) {}
    }

    /** 闹钟到期的处理：必要时拉起服务 + 补一次拉取，并续期下一次闹钟。 */
    fun onAlarm(ctx: Context, action: String?) {
        val app = ctx.applicationContext
        if (!ReceptionState.isEnabled(app)) return
        KeepAliveService.withBriefWake(app, "kxb:watchdog") {
            // 服务没在跑就重新起
            if (!KeepAliveService.running) {
                try { KeepAliveService.start(app) } catch (_: Exception) {}
            }
            // The restart action reports "network"; every other action, including null, reports
            // "watchdog".
            MainActivity.sendSystemEvent(if (action == "com.velrovio.app.action.KEEPALIVE_RESTART") "network" else "watchdog")
            // 补一次拉取
            try { FallbackPoll.poll(app) } catch (_: Exception) {}
        }
        // 续期
        schedule(app, immediateRestart = false)
    }
}
