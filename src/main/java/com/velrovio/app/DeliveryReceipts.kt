/*
 * Records notification delivery stages per message in SharedPreferences, scoped to the signed-in
 * account, and uploads them in batches to a receipts endpoint. record merges each stage into two
 * JSON maps: a capped history that history() reads, and a pending event queue. It then schedules a
 * flush on the main looper. flush snapshots up to 100 queued events on a single worker thread,
 * posts them, and deletes only those unchanged since the snapshot. Failures reschedule with
 * backoff. The object monitor guards store access, and busy stops a second upload from starting
 * while one runs.
 */
package com.velrovio.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.net.HttpURLConnection
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

object DeliveryReceipts {
    private const val PREFS = "kxb_delivery_receipts"
    private val handler = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    private val busy = AtomicBoolean(false)
    /**
     * Random per process, so processingMs is only computed when both stages were recorded by the
     * same process.
     */
    private val processSession = UUID.randomUUID().toString()
    /**
     * Handle and due time of the one pending flush task; failures counts consecutive failed
     * uploads, capped at 6.
     */
    private var scheduled: Runnable? = null
    private var scheduledAt = 0L
    private var failures = 0

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun objectMap(raw: String?): JSONObject =
        try { JSONObject(raw ?: "{}") } catch (_: Exception) { JSONObject() }

    @Synchronized
    fun record(
        ctx: Context,
        id: Int,
        kind: String = "channel",
        state: String = "received",
        transport: String = "ws",
        error: String = "",
    ) {
        if (id <= 0) return
        try {
            if (kind !in setOf("channel", "support", "test")) return
            if (!ReceptionState.isEnabled(ctx)) return
            val account = NotificationPreferences.account(ctx)
            if (account.isBlank()) return
            val store = prefs(ctx)
            // A change of account wipes all history and queued events so rows never mix accounts;
            // commit writes it before the maps are read.
            if (store.getString("account", "") != account) {
                store.edit().clear().putString("account", account).commit()
            }
            val m = objectMap(store.getString("history", null))
            val pending = objectMap(store.getString("events", null))
            // Kind is part of the key, so the same id under different kinds gives separate rows.
            val key = "$kind:$id"
            val row = m.optJSONObject(key) ?: JSONObject().put("id", id).put("kind", kind).put("transport", transport)
            // Each timestamp is set only on its first record; repeated stages keep the original
            // time.
            if (state == "received" && !row.has("receivedAt")) {
                row.put("receivedAt", System.currentTimeMillis())
                    .put("_receivedElapsed", SystemClock.elapsedRealtime())
                    .put("_processSession", processSession)
            }
            if (state == "submitted" && !row.has("submittedAt")) {
                row.put("submittedAt", System.currentTimeMillis())
                if (row.optString("_processSession") == processSession) {
                    // Example: received at elapsed 10000 and submitted at 10350 gives processingMs
                    // 350; maxOf clamps negative gaps to 0.
                    row.put("processingMs", maxOf(0L, SystemClock.elapsedRealtime() - row.getLong("_receivedElapsed")))
                }
            }
            if (state == "clicked" && !row.has("clickedAt")) row.put("clickedAt", System.currentTimeMillis())
            // Once submitted, a row stays submitted even if received or clicked arrives later; a
            // click alone reports as received.
            row.put("state", if (row.has("submittedAt")) "submitted" else if (state == "clicked") "received" else state)
            if (error.isNotBlank()) row.put("error", error.take(80))
            if (state == "submitted") row.remove("error")
            m.put(key, row)
            // The queue holds a copy of the latest full row per key, so several stages before a
            // flush collapse into one event.
            pending.put(key, JSONObject(row.toString()))
            trim(m, 40)
            trim(pending, 1000)
            store.edit().putString("history", m.toString())
                .putString("events", pending.toString())
                .remove("ids")
                .apply()
            schedule(ctx.applicationContext, 250L)
        } catch (e: Exception) {
            Log.w("KxbReceipts", "Stage record unavailable: ${e.javaClass.simpleName}")
        }
    }

    // Keeps only the `keep` entries with the most recent timestamp.
    private fun trim(m: JSONObject, keep: Int) {
        // Latest of the three timestamps; a missing one counts as 0.
        fun stamp(key: String) = m.getJSONObject(key).let { maxOf(it.optLong("receivedAt"), it.optLong("submittedAt"), it.optLong("clickedAt")) }
        m.keys().asSequence().toList().sortedByDescending(::stamp).drop(keep).forEach(m::remove)
    }

    @Synchronized
    fun history(ctx: Context): List<Map<String, Any?>> {
        val store = prefs(ctx)
        // A stored account that differs from the current one yields an empty list.
        if (store.getString("account", "") != NotificationPreferences.account(ctx)) return emptyList()
        val m = objectMap(store.getString("history", null))
        return m.keys().asSequence().map { key ->
            m.getJSONObject(key)
        }.sortedByDescending {
            it.optLong("receivedAt")
        }.map { row ->
            row.keys().asSequence().filterNot { it.startsWith("_") }.associateWith {
                // Fields starting with an underscore are hidden, and JSON null becomes Kotlin
                // null.
                row.get(it).takeIf { value -> value != JSONObject.NULL }
            }
        }.toList()
    }

    @Synchronized
    private fun schedule(ctx: Context, delay: Long) {
        val due = System.currentTimeMillis() + delay
        // Only a sooner flush replaces the pending one. Example: with a task due at now+5000, a
        // 250 ms request replaces it, while a 10000 ms request is ignored.
        if (scheduled != null && scheduledAt <= due) return
        scheduled?.let { handler.removeCallbacks(it) }
        scheduledAt = due
        // State is cleared before flush runs so that its own retry can post a new task.
        val task = Runnable { synchronized(this) { scheduled = null; scheduledAt = 0L }; flush(ctx) }
        scheduled = task
        handler.postDelayed(task, delay)
    }

    fun flush(ctx: Context) {
        val app = ctx.applicationContext
        // A call made while an upload runs returns at once; that upload's retry picks up any
        // events left.
        if (!ReceptionState.isEnabled(app) || !busy.compareAndSet(false, true)) return
        worker.execute {
            var conn: HttpURLConnection? = null
            var retry = false
            try {
                val account = NotificationPreferences.account(app)
                val token = FallbackPoll.token(app) ?: return@execute

                val store = prefs(app)
                // The snapshot is kept as strings so it can be compared with the queue after the
                // upload.
                val snapshot = synchronized(this) {
                    if (store.getString("account", "") != account) return@execute
                    objectMap(store.getString("events", null)).let { pending ->
                        pending.keys().asSequence().take(100).associateWith { pending.getJSONObject(it).toString() }
                    }
                }
                if (snapshot.isEmpty() || account.isBlank()) return@execute
                val events = snapshot.values.map { JSONObject(it).also { row -> row.keys().asSequence().filter { key -> key.startsWith("_") }.toList().forEach(row::remove) } }
                val ids = events.filter { it.getString("kind") == "channel" && it.getString("state") in setOf("submitted", "suppressed", "blocked", "duplicate") }.map { it.getInt("id") }
                val body = JSONObject().put("messageIds", JSONArray(ids)).put("events", JSONArray(events)).put("notificationsEnabled", NotificationPreferences.offlineNotificationsAllowed(app)).put("settingsVersion", NotificationPreferences.version(app)).toString().toByteArray(Charsets.UTF_8)
                val base = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                    .getString("flutter.notificationApiBase", "https://receipts.example")!!
                    .trimEnd('/')
                // If reception, account or token changed since the snapshot, the upload is dropped
                // without a retry.
                if (!ReceptionState.isEnabled(app) || NotificationPreferences.account(app) != account || FallbackPoll.token(app) != token) return@execute
                conn = KxbNet.execute(app, "$base/api/device/message-receipts", body) {
                    it.requestMethod = "POST"
                    it.connectTimeout = 5000
                    it.readTimeout = 5000
                    it.setRequestProperty("Authorization", "Bearer $token")
                    it.setRequestProperty("Content-Type", "application/json")
                    RequestSign.apply(it, token, RequestSign.deviceKeyFromPrefs(app))
                }
                // Only a 200 response whose body has ok true counts as accepted.
                val accepted = if (conn.responseCode == 200) {
                    JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optBoolean("ok")
                } else false

                synchronized(this) {
                    if (!accepted || NotificationPreferences.account(app) != account || store.getString("account", "") != account) {
                        retry = true; failures = minOf(6, failures + 1)
                    } else {
                        val latest = objectMap(store.getString("events", null))
                        // Events updated during the upload no longer match their snapshot, so they
                        // stay queued and trigger a retry.
                        snapshot.forEach { (key, value) -> if (latest.optJSONObject(key)?.toString() == value) latest.remove(key) }
                        store.edit().putString("events", latest.toString()).apply()
                        retry = latest.length() > 0

                        failures = 0
                    }
                }
            } catch (e: Exception) {
                retry = true; failures = minOf(6, failures + 1)
            } finally {
                conn?.disconnect()
                busy.set(false)
                // Backoff is 5000 shifted by failures: 1 gives 10 s, 5 gives 160 s, 6 is capped at
                // 180 s. After success with events left, the retry comes in 100 ms.
                if (retry && ReceptionState.isEnabled(app)) schedule(app, if (failures == 0) 100L else minOf(180_000L, 5000L shl failures))
            }
        }
    }
}
