/*
 * Turns the message-dismissed broadcast into one call to TeacherNotifier, passing the application
 * context and the dismissed entry keys as a set.
 */
package com.velrovio.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the "message dismissed" broadcast and forwards its entryKeys
 * to TeacherNotifier.
 */
class NotifDismissReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        val appCtx = context.applicationContext ?: return
        if (intent?.action == "com.velrovio.app.ACTION_MESSAGE_DISMISSED") {
            // A missing extra still leads to the call, with an empty set, and duplicate keys
            // collapse into one.
            val dismissedKeys =
                intent.getStringArrayListExtra("entryKeys")?.toSet() ?: emptySet()
            TeacherNotifier.onMessageDismissed(appCtx, dismissedKeys)
        }
    }
}
