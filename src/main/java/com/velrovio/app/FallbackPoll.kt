/*
 * Polls the server's channel list on a two-minute wake-up alarm and posts notifications for
 * channels whose last message ID has moved past a stored baseline. schedule arms a broadcast to
 * PollReceiver, and poll fetches the list, advances the baselines in the kxb_poll prefs and hands
 * qualifying messages to TeacherNotifier. Baselines are keyed by account and channel, and
 * noteNotified writes the same keys, so a message it records is not alerted again by a poll.
 * cancel removes the alarm and wipes every baseline.
 */
package com.velrovio.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log
import org.json.JSONObject

/**
 * 低频轮询兜底:每 2 分钟拉一次频道列表,
 * 对有从未提醒过的新消息、且 WS 不在线或 App 不在前台的频道弹通知。
 */
object FallbackPoll {
    /**
     * Prefs file holding only the per-channel message-ID baselines, which is why cancel can clear
     * it wholesale.
     */
    private const val PREFS = "kxb_poll"
    /**
     * Delay measured on the elapsed-realtime clock; inexact alarms set below may fire later than
     * this.
     */
    private const val INTERVAL_MS = 120_000L         // 2 分钟
    private const val DEFAULT_API_BASE = "https://service.example"
    const val MSG_CHANNEL = "kxb_messages"
    const val QUIET_CHANNEL = "kxb_messages_quiet"

    /** 最近一次确认 WS 在线的时间(毫秒) */
    @Volatile
    var lastWsAlive: Long = 0L

    /**
     * Reads the session token from the Flutter prefs and maps empty to null, so callers can bail
     * out with ?: return.
     */
    fun token(ctx: Context): String? {
        val prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val t = prefs.getString("flutter.token", null)
        return if (t.isNullOrEmpty()) null else t
    }

    /** 已提醒过的消息:把该频道的基线推进到该消息ID。 */
    fun noteNotified(ctx: Context, teacherId: Int, messageId: Int) {
        // Non-positive IDs are ignored so they never become a baseline.
        if (teacherId <= 0 || messageId <= 0) return
        try {
            val store = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val acct = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.notificationAccount", "")
            // Same key layout as poll builds, so both paths advance one shared baseline.
            val key = "$acct:mid_$teacherId"
            // The baseline only moves forward: stored 50 plus note 48 stays 50, while note 55
            // becomes 55.
            store.edit().putInt(key, maxOf(messageId, store.getInt(key, 0))).apply()
        } catch (_: Exception) { /* 非关键路径 */ }
    }

    fun inNightDnd(ctx: Context): Boolean {
        return NotificationPreferences.quiet(ctx)
    }

    fun ensureQuietChannel(ctx: Context) = NotificationChannels.ensureQuiet(ctx)

    /**
     * A fixed request code and the same Intent give the same PendingIntent on every call, so each
     * schedule replaces the pending alarm and cancel can match it.
     */
    private fun pi(ctx: Context): PendingIntent =
        PendingIntent.getBroadcast(
            ctx, 7,
            Intent(ctx, PollReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** 2 分钟后触发下一次轮询 */
    fun schedule(ctx: Context) {
        // When reception is disabled no alarm is set, so the polling chain ends here.
        if (!ReceptionState.isEnabled(ctx)) return
        // Pending delivery receipts are flushed once per scheduling tick.
        DeliveryReceipts.flush(ctx)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Elapsed realtime is not affected by wall-clock changes, and the WAKEUP type wakes the
        // device for the alarm.
        val time = SystemClock.elapsedRealtime() + INTERVAL_MS
        val op = pi(ctx)
        try {
            // From API 31 exact alarms need the exact-alarm permission, so the code checks it
            // first and otherwise falls back to an inexact alarm that is still allowed in idle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && am.canScheduleExactAlarms()) {
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, op)
            } else {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, op)
            }
        } catch (_: SecurityException) {
            // If the exact call still throws SecurityException, the alarm is retried as inexact at
            // the same time.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, op)
        } catch (_: Exception) { /* 非关键路径 */ }
    }

    fun cancel(ctx: Context) {
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        am.cancel(pi(ctx))
        // With the baselines gone, the next poll sees every channel as new and only records it,
        // without alerting.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply() // 清掉 per-id 基线
    }

    fun ensureChannel(ctx: Context) = NotificationChannels.ensureMsg(ctx)

    /** 实际拉取 + 提醒 */
    @Synchronized
    fun poll(ctx: Context) {
        // The object-wide lock serialises overlapping polls, and the early returns cover reception
        // off, a missing token and offline push not allowed.
        if (!ReceptionState.isEnabled(ctx)) return
        val token = token(ctx) ?: return
        if (!NotificationChannels.isOfflinePushAllowed(ctx)) return
        val prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val account = prefs.getString("flutter.notificationAccount", "")
        // getString with a non-null default returns that default when the key is absent, and the
        // trailing slash is trimmed so the path joins with a single slash.
        val apiBase = prefs.getString("flutter.notificationApiBase", DEFAULT_API_BASE)!!.trimEnd('/')
        val role = prefs.getString("flutter.sessionRole", "user")
        // The role picks the endpoint, and only the non-admin endpoint is signed below.
        val listPath = if (role == "admin") "/api/admin/app/teachers" else "/api/teachers"
        // The WebSocket counts as live if it was confirmed within 90 s: confirmed 60 s ago gives
        // true, 100 s ago gives false.
        val wsLive = System.currentTimeMillis() - lastWsAlive < 90_000L

        data class Hit(
            val id: Int,
            val name: String,
            val text: String,
            val unread: Int,
            val messageId: Int,
        )
        // Any failure opening the connection ends this round with no cleanup needed.
        val conn = try {
            KxbNet.execute(ctx, "$apiBase$listPath") { c ->
                c.connectTimeout = 10_000; c.readTimeout = 10_000
                c.setRequestProperty("Authorization", "Bearer $token")
                if (listPath == "/api/teachers") {
                    RequestSign.apply(c, token, RequestSign.deviceKeyFromPrefs(ctx))
                }
            }
        } catch (_: Exception) {
            return
        }
        try {
            // Non-200 responses are dropped, and the finally block still disconnects.
            if (conn.responseCode != 200) return   // 静默失败，等下一轮
            val body = conn.inputStream.bufferedReader().readText()
            // The token is checked again after the network wait, so a logout, account switch or
            // disable during the request discards the result.
            if (token(ctx) != token || !ReceptionState.isEnabled(ctx)) return
            val teachers = JSONObject(body).optJSONArray("teachers") ?: return
            val store = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // One editor batches every baseline change; the returns before apply below leave the
            // stored baselines unchanged for this round.
            val edit = store.edit()
            ensureChannel(ctx)
            val dnd = inNightDnd(ctx)
            if (dnd) ensureQuietChannel(ctx)
            val hits = ArrayList<Hit>()
            var missingFreshness = 0
            // The server's Date header serves as "now" for expiry checks, with local time as the
            // fallback when the header is missing.
            val serverNowMs = conn.getHeaderFieldDate("Date", System.currentTimeMillis())
            for (i in 0 until teachers.length()) {
                val t = teachers.getJSONObject(i)
                val tid = t.optInt("id")
                // getInt throws when lastMessageId is missing, which ends the whole round in the
                // catch below.
                val mid = t.getInt("lastMessageId")
                if (mid <= 0) continue
                val key = "$account:mid_$tid"
                val seen = store.getInt(key, 0)
                // The baseline advances whether or not an alert follows, so each message ID is
                // considered once.
                edit.putInt(key, maxOf(mid, seen))
                // 首次见到(seen==0)只记基线不提醒;WS 在线且 App 在前台、已静音或免打扰则不弹
                if (seen != 0 && mid > seen &&
                    (!wsLive || !TeacherNotifier.isAppResumed(ctx)) &&
                    !t.optBoolean("muted") && !t.optBoolean("dnd")
                ) {
                    // The result has three states: true means expired, null means the timestamp is
                    // unusable, and false means fresh.
                    val expired = ChannelNotificationFreshness.isExpired(
                        t.optString("lastSentAt"),
                        serverNowMs,
                    )
                    when (expired) {
                        true -> {
                            // An expired message is logged as received and then as suppressed with
                            // a reason, and no notification is shown.
                            if (token(ctx) != token || !ReceptionState.isEnabled(ctx)) return
                            DeliveryReceipts.record(
                                ctx,
                                mid,
                                state = "received",
                                transport = "poll",
                            )
                            DeliveryReceipts.record(
                                ctx,
                                mid,
                                state = "suppressed",
                                transport = "poll",
                                error = "notification_expired",
                            )
                            continue
                        }
                        // An unknown timestamp still notifies and is only counted for the log line
                        // below.
                        null -> missingFreshness++
                        false -> Unit
                    }
                    val name = t.optString("name", "频道消息")
                    var text = t.optString("lastContent", "").trim()
                    // Empty text and the literal string "null" are shown as the image placeholder.
                    if (text.isEmpty() || text == "null" || text == "[图片]") text = "[图片]"
                    // Unread falls back to -1 when the field is absent.
                    hits.add(Hit(tid, name, text, t.optInt("unread", -1), mid))
                }
            }
            edit.apply()
            if (missingFreshness > 0) {
                Log.d(
                    "KxbFallbackPoll",
                    "Channel alert timestamp unavailable for $missingFreshness messages",
                )
            }
            if (hits.isNotEmpty()) {
                // The vibrate preference is read once for the whole batch.
                val vibrate = NotificationPreferences.vibrate(ctx)
                hits.forEachIndexed { index, hit ->
                    if (token(ctx) != token ||
                        !ReceptionState.isEnabled(ctx)
                    ) {
                        // A logout or disable between notifications stops the rest of the batch.
                        return
                    }
                    // Only the last hit vibrates and alerts. For example, with 3 hits
                    // only index 2 does, so a batch buzzes once.
                    val last = index == hits.lastIndex
                    // Every hit goes to the quiet channel during do-not-disturb, and alerting is
                    // further limited to the last hit and off entirely in do-not-disturb.
                    TeacherNotifier.add(
                        ctx,
                        hit.id,
                        hit.name,
                        hit.text,
                        quiet = dnd,
                        vibrate = vibrate && last,
                        totalUnread = hit.unread,
                        alert = !dnd && last,
                        messageId = hit.messageId,
                        receiptTransport = "poll",
                    )
                }
            }
        } catch (_: Exception) {
            // 静默失败，等下一轮
        } finally {
            // Runs on every path after the connection opens, including the early returns inside
            // the try.
            conn.disconnect()
        }
    }
}
