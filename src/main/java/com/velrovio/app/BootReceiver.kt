/*
 * Runs on a received broadcast, but only when reception is enabled. It schedules fallback polling,
 * starts the keep-alive service and the watchdog, and then performs one poll off the main thread.
 */
package com.velrovio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// 开机后恢复保活前台服务与兜底轮询。
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        // 接收未启用时不处理开机广播。
        if (!ReceptionState.isEnabled(app)) return
        // 开机重启保活 + 兜底轮询
        FallbackPoll.schedule(app)
        // Each start is wrapped on its own, so one failure does not block the next step or the
        // poll.
        try { KeepAliveService.start(app) } catch (_: Exception) {}
        try { Watchdog.schedule(app, false) } catch (_: Exception) {}
        // 立即轮询一次，用 goAsync 在后台线程完成
        val pend = goAsync()
        Thread {
            // finally makes sure the pending broadcast is finished even when poll throws.
            try { FallbackPoll.poll(app) } finally { pend.finish() }
        }.start()
    }
}
