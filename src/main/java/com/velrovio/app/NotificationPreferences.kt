/*
 * Reads and writes per-account notification presentation settings in the Flutter shared
 * preferences file, and gates incoming notifications by account. The current account is the stored
 * account string only if it equals the role and id decoded from the session token's payload;
 * otherwise it is empty. Settings are stored as an owner plus a four-number array. Each read
 * discards them when the owner differs from the current account, which leaves version 0, no sound,
 * no vibration and quiet on.
 */
package com.velrovio.app

import android.content.Context
import android.util.Base64
import androidx.core.app.NotificationManagerCompat
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

object NotificationPreferences {
    private const val SNAPSHOT = "flutter.notificationPresentation"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    fun account(ctx: Context): String {
        val stored = prefs(ctx).getString("flutter.notificationAccount", "") ?: ""
        return try {
            // A token without a second dot-separated part, undecodable JSON or missing claims all
            // fall into the catch and yield the empty string.
            val token = FallbackPoll.token(ctx) ?: return ""
            val parts = token.split('.')
            // URL_SAFE | NO_WRAP for the JWT-style payload segment.
            val claims = JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP), Charsets.UTF_8))
            val role = claims.getString("typ")
            val id = claims.getLong(if (role == "admin") "aid" else "uid")
            // Example: typ "user" with uid 42 keeps a stored "user:42", while a stored "user:7" or
            // typ "guest" gives "".
            if (role in setOf("user", "admin") && stored == "$role:$id") stored else ""
        } catch (_: Exception) {
            ""
        }
    }

    private fun read(ctx: Context): PresentationSettings? {
        return try {
            val envelope = JSONObject(prefs(ctx).getString(SNAPSHOT, "{}") ?: "{}")
            if (envelope.getString("account") != account(ctx)) return null
            parse(envelope.getJSONArray("settings"))
        } catch (_: Exception) {
            null
        }
    }

    private fun parse(value: JSONArray): PresentationSettings? {
        return runCatching {
            // The array must hold exactly four integers in the order version, flags, start, end;
            // any other length or a failing entry gives null.
            if (value.length() != 4) return null
            PresentationSettings(
                value.getInt(0),
                value.getInt(1),
                value.getInt(2),
                value.getInt(3),
            ).takeIf { it.valid() }
        }.getOrNull()
    }

    fun version(ctx: Context) = read(ctx)?.version ?: 0
    fun sound(ctx: Context) = read(ctx)?.sound == true
    fun vibrate(ctx: Context) = read(ctx)?.vibrate == true

    fun quiet(ctx: Context): Boolean {
        val value = read(ctx) ?: return true
        val now = Calendar.getInstance()
        // Minutes since midnight, e.g. 22:30 gives 1350.
        return value.quiet(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE))
    }

    @Synchronized
    private fun store(ctx: Context, owner: String, settings: PresentationSettings): Boolean {
        // Earlier settings guard the write only when the owner is already current, and a false
        // from accepts rejects it.
        val previous = if (account(ctx) == owner) read(ctx) else null
        if (previous?.accepts(settings) == false) return false
        val envelope = JSONObject()
            .put("account", owner)
            .put(
                "settings",
                JSONArray(listOf(settings.version, settings.flags, settings.start, settings.end)),
            )
        val editor = prefs(ctx).edit()
            .putString("flutter.notificationAccount", owner)
            .putString(SNAPSHOT, envelope.toString())
        // account still returns the previously stored owner here because the editor is not yet
        // committed, so per-teacher channel settings are removed only when the owner changes.
        if (account(ctx) != owner) {
            editor.remove("flutter.notificationChannelSettings")
        }
        return editor.commit()
    }

    @Synchronized
    fun sync(ctx: Context, session: String, owner: String, values: List<Any?>): Boolean {
        // The session must equal the current token, and the owner must be user:N or admin:N with N
        // positive and no leading zero.
        if (FallbackPoll.token(ctx) != session || !Regex("""(user|admin):[1-9][0-9]*""").matches(owner)) {
            return false
        }
        val settings = parse(JSONArray(values)) ?: return false
        if (owner.startsWith("user:") && settings.version < 1) return false
        return store(ctx, owner, settings)
    }

    @Synchronized
    fun applyPush(ctx: Context, updates: JSONObject?) {
        val owner = account(ctx)
        if (!owner.startsWith("user:")) return
        // Push updates are keyed by the numeric user id, and non-user accounts return early.
        val values = updates?.optJSONArray(owner.substringAfter(':')) ?: return
        val settings = parse(values) ?: return
        if (settings.version < 1) return
        store(ctx, owner, settings)
    }

    fun acceptsRecipient(ctx: Context, recipient: String): Boolean {
        return ReceptionState.isEnabled(ctx) && matchesPushRecipient(account(ctx), recipient)
    }

    fun offlineNotificationsAllowed(ctx: Context): Boolean {
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled() &&
            NotificationChannels.isOfflinePushAllowed(ctx)
    }

    fun suppressed(ctx: Context, teacherId: Int): Boolean {
        // Ids of zero or less, missing entries and unparsable JSON all count as not suppressed.
        if (teacherId <= 0) return false
        return try {
            val snapshot = JSONObject(
                ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                    .getString("flutter.notificationChannelSettings", "{}") ?: "{}"
            )
            val setting = snapshot.optJSONObject(teacherId.toString()) ?: return false
            setting.optBoolean("muted") || setting.optBoolean("dnd")
        } catch (_: Exception) {
            false
        }
    }
}
