/*
 * Builds the intent a notification tap launches, then passes the tap to the app in two steps.
 * receive records the tap as a pending entry in a separate preferences file, and take returns that
 * entry once and then wipes it. Both steps drop the tap unless the account carried with it passes
 * the recipient check.
 */
package com.velrovio.app

import android.content.Context
import android.content.Intent
import android.net.Uri

object NotificationNavigation {
    private const val PREFS = "kxb_notification_open"

    fun intent(ctx: Context, teacherId: Int, kind: String = "channel"): Intent {
        // The account is captured when the intent is built, so receive and take can later compare
        // it with the signed-in account.
        val account = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getString("flutter.notificationAccount", "")
        return Intent(ctx, MainActivity::class.java).apply {
            action = "com.velrovio.app.OPEN_NOTIFICATION"
            // A data URI per kind and teacher makes intents for different pairs unequal under
            // Intent.filterEquals.
            data = Uri.parse("kxb://notification/${kind}/${teacherId}")
            putExtra("openTeacherId", teacherId)
            putExtra("notificationKind", kind)
            putExtra("notificationAccount", account)
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
    }

    fun receive(ctx: Context, intent: Intent?) {
        val teacherId = intent?.getIntExtra("openTeacherId", 0) ?: 0
        val kind = intent?.getStringExtra("notificationKind") ?: "channel"
        val account = intent?.getStringExtra("notificationAccount") ?: ""
        if (!NotificationPreferences.acceptsRecipient(ctx, account)) return
        // Verification taps skip both the receipt and the id check, so they are stored even with
        // teacher id 0.
        if (kind != "verification") {
            if (kind != "channel_notice") {
                DeliveryReceipts.record(
                    ctx,
                    intent?.getIntExtra("notificationEventId", 0) ?: 0,
                    kind,
                    "clicked"
                )
            }
            // Other kinds need a positive teacher id, except support, which is stored with any id.
            if (teacherId <= 0 && kind != "support") return
        }
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("teacherId", teacherId)
            .putString("kind", kind)
            .putString("account", account)
            .putBoolean("pending", true)
            .commit()
    }

    @Synchronized
    fun take(ctx: Context): Map<String, Any?>? {
        val preferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The pending flag is set only by receive, so without a stored tap take returns null.
        if (!preferences.getBoolean("pending", false)) return null
        val account = preferences.getString("account", "") ?: ""
        if (!NotificationPreferences.acceptsRecipient(ctx, account)) {
            clear(ctx)
            return null
        }
        val payload = mapOf(
            "teacherId" to preferences.getInt("teacherId", 0),
            "kind" to (preferences.getString("kind", "channel") ?: "channel"),
            "account" to account,
        )
        // Clearing after reading makes each stored tap deliverable only once.
        preferences.edit().clear().commit()
        return payload
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
    }
}
