/*
 * Accepts only the watchdog and restart actions and runs Watchdog.onAlarm on a worker thread.
 */
package com.velrovio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class KeepAliveReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != "com.velrovio.app.action.KEEPALIVE_WATCHDOG" &&
            action != "com.velrovio.app.action.KEEPALIVE_RESTART"
        ) return
        // goAsync keeps the broadcast open past onReceive, and finish in the finally releases it
        // even if onAlarm throws.
        val result = goAsync()
        Thread {
            try {
                Watchdog.onAlarm(context, action)
            } finally {
                result.finish()
            }
        }.start()
    }
}
