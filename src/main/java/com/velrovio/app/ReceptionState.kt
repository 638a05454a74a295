package com.velrovio.app

import android.app.NotificationManager
import android.content.Context
import cn.jpush.android.api.JPushInterface

/**
 * The process-wide consent to receive messages. `user_exited` means the user explicitly
 * exited: the keep-alive service, fallback polling and JPush are stopped, and stay stopped
 * until the app is opened again.
 */
object ReceptionState {
    private const val PREFS = "kxb_reception"

    fun isPaused(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("user_exited", false)

    fun isEnabled(ctx: Context): Boolean = permitsReception(isPaused(ctx), FallbackPoll.token(ctx) != null)

    /** Revision stamped on every exit and reopen. */
    fun revision(ctx: Context): Long = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("revision", 0L)

    /** Reads a revision from an untyped value; anything other than Long, Int or Short counts as `0`. */
    fun revisionOf(raw: Any?): Long = when (raw) {
        is Long -> raw
        is Int -> raw.toLong()
        is Short -> raw.toLong()
        else -> 0L
    }

    /** The wall clock, but always greater than the stored revision. */
    private fun nextRevision(ctx: Context): Long = maxOf(System.currentTimeMillis(), revision(ctx) + 1L)

    /** Commits the exit before stopping the service and polling. */
    @Synchronized
    fun armExit(ctx: Context): Long {
        val revision = nextRevision(ctx)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("user_exited", true)
            .putLong("revision", revision)
            .commit()
        KeepAliveService.stop(ctx)
        FallbackPoll.cancel(ctx)
        return revision
    }

    /** Continues only while `armed` still owns the current revision. */
    @Synchronized
    fun finishExit(ctx: Context, armed: Long) {
        if (!exitStillCurrent(isPaused(ctx), armed, revision(ctx))) return
        try { JPushInterface.stopPush(ctx) } catch (e: Exception) {}
        TeacherNotifier.clearAll(ctx)
        NotificationNavigation.clear(ctx)
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }

    @Synchronized
    fun pause(ctx: Context): Long {
        val armed = armExit(ctx)
        finishExit(ctx, armed)
        return armed
    }

    @Synchronized
    fun onUserOpen(ctx: Context) {
        if (isPaused(ctx) || revision(ctx) == 0L) {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("user_exited", false)
                .putLong("revision", nextRevision(ctx))
                .commit()
        }
        try { JPushInterface.resumePush(ctx) } catch (e: Exception) {}
    }
}
