package com.velrovio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Alarm entry point: reschedules the fallback poll, revives the keep-alive
 * service and runs one poll in the background.
 */
class PollReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        if (!ReceptionState.isEnabled(app)) return
        // Rescheduled first so the alarm chain continues even if later steps fail.
        FallbackPoll.schedule(app)
        try {
            if (KeepAliveService.running) Watchdog.schedule(app, immediateRestart = false)
            else KeepAliveService.start(app)
            KeepAliveService.pokeFlutter(app, "watchdog")
        } catch (_: Exception) {}
        // Keeps the broadcast alive while polling off the main thread. finish in finally releases
        // it even if poll throws.
        val pending = goAsync()
        Thread {
            try {
                FallbackPoll.poll(app)
            } finally {
                pending.finish()
            }
        }.start()
    }
}
