/*
 * Posts one status notification saying new messages are paused until verification completes, at
 * most once per verification id before that id expires. show checks the id format and expiry
 * window, the recipient and preference gates, and whether the app is resumed. It then uses a
 * private SharedPreferences file that maps id to expiry time, both to suppress repeats and to
 * prune stale ids. The fixed tag and id pair means each post replaces the previous one, and clear
 * removes it.
 */
package com.velrovio.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import java.util.concurrent.TimeUnit

object VerificationNotice {
    private const val PREFS = "kxb_verification_notices"
    private const val TAG = "kxb.verification"
    private const val ID = 9121
    /**
     * matches requires the whole string to be exactly 64 lowercase hex characters.
     */
    private val noticeId = Regex("[a-f0-9]{64}")

    @Synchronized fun show(ctx: Context, id: String, expiresAt: Long, recipient: String) {
        val now = System.currentTimeMillis()
        // Expiry must be in the future and at most ten minutes ahead: now+600000 passes,
        // now+600001 returns.
        if (!noticeId.matches(id) || expiresAt <= now || expiresAt - now > TimeUnit.MINUTES.toMillis(10)) return
        if (!NotificationPreferences.acceptsRecipient(ctx, recipient) ||
            !NotificationPreferences.offlineNotificationsAllowed(ctx) ||
            TeacherNotifier.isAppResumed(ctx)) return

        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored expiry still in the future means this id was already shown; a missing key reads
        // 0 and passes.
        if (prefs.getLong(id, 0L) > now) return
        // Expired entries are dropped together with the new one in a single commit.
        val editor: SharedPreferences.Editor = prefs.edit()
        for ((key, value) in prefs.all) if (value is Long && value <= now) editor.remove(key)

        val quiet = NotificationPreferences.quiet(ctx)
        NotificationChannels.ensureMsg(ctx)
        // The quiet channel is only created when it is the one being used.
        if (quiet) NotificationChannels.ensureQuiet(ctx)
        val pi = PendingIntent.getActivity(ctx, ID,
            NotificationNavigation.intent(ctx, 0, "verification"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification: Notification = NotificationCompat.Builder(ctx, if (quiet) "kxb_messages_quiet" else "kxb_messages")
            .setSmallIcon(R.drawable.ic_stat_xun).setContentTitle("快讯报")
            .setContentText("新消息已暂停，完成验证后恢复")
            .setStyle(NotificationCompat.BigTextStyle().bigText("新消息已暂停，完成验证后恢复"))
            .setCategory(NotificationCompat.CATEGORY_STATUS).setContentIntent(pi)
            .setAutoCancel(true).setOnlyAlertOnce(true).setSilent(quiet).build()
        manager(ctx).notify(TAG, ID, notification)
        // Written only after notify succeeds, so if building or posting throws, a later call can
        // retry the same id.
        editor.putLong(id, expiresAt).commit()
    }

    fun clear(ctx: Context) = manager(ctx).cancel(TAG, ID)

    private fun manager(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
