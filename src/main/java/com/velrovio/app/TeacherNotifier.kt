/*
 * Keeps a ledger of message entries as JSON in private SharedPreferences and mirrors it into
 * Android notifications: one tagged child per entry, plus a group summary when there is more than
 * one entry. Every public operation follows the same cycle: read the ledger, change it, save it,
 * then post. Reading also ties the ledger to the account stored in the Flutter preferences and
 * wipes it when that account changes. add records a delivery receipt for each outcome. Only the
 * entry it has just accepted may alert, and sound and vibration run inside a brief wake, after
 * posting and saving. Each notification's delete intent carries entry keys to NotifDismissReceiver
 * under ACTION_MESSAGE_DISMISSED.
 */
package com.velrovio.app

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.PowerManager
import android.service.notification.StatusBarNotification
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.Log
import androidx.core.app.NotificationCompat
import org.json.JSONArray
import org.json.JSONObject

/** 快讯报消息的原生通知。 */
object TeacherNotifier {
  private const val PREFS = "kxb_notif"
  private const val GROUP = "kxb.channel.messages"
  private const val SUMMARY_TAG = "kxb.summary"
  private const val SUMMARY_ID = 9100
  /**
   * KEY holds the JSON array of entries and SEEN holds the JSON array of seen-key strings; both
   * live in the PREFS file.
   */
  private const val KEY = "message_entries_v4"
  private const val SEEN = "seen_msg_keys_v1"
  const val ACTION_MESSAGE_DISMISSED = "com.velrovio.app.ACTION_MESSAGE_DISMISSED"
  const val CHANNEL_NOTICE = "channel_notice"
  /**
   * Child tags are this prefix plus kind, a dot and teacherId, for example
   * "kxb.message.channel.7"; read and post use the prefix to find this object's notifications
   * among all active ones.
   */
  private const val CHILD_TAG = "kxb.message."

  private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
  /**
   * Reads the preference file written by the Flutter side, whose keys carry the "flutter." prefix.
   */
  private fun fsp(ctx: Context): SharedPreferences = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
  private fun nm(ctx: Context): NotificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  /**
   * Previews count as on when the key is absent.
   */
  fun previewOn(ctx: Context): Boolean = fsp(ctx).getBoolean("flutter.bannerPreview", true)

  /**
   * Held only in memory, so every new process starts with it false; setAppResumed ignores ctx.
   */
  @Volatile private var appResumedMem = false
  fun setAppResumed(ctx: Context, resumed: Boolean) { appResumedMem = resumed }
  fun resetResumedForNewProcess() { appResumedMem = false }

  /**
   * Returns true only if the flag is set, the screen is interactive and the keyguard is unlocked,
   * so a resumed app behind the lock screen counts as not resumed.
   */
  fun isAppResumed(ctx: Context): Boolean {
    if (!appResumedMem) return false
    val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
    if (!pm.isInteractive || km.isKeyguardLocked) return false
    return true
  }

  private fun read(ctx: Context): NotificationLedger {
    val p = sp(ctx)
    val flutterAccount = fsp(ctx).getString("flutter.notificationAccount", "") ?: ""
    val storedAccount = p.getString("account", null)
    // A blank Flutter account leaves the stored account alone, and a first non-blank account is
    // stored without a wipe because storedAccount is still null.
    if (flutterAccount.isNotBlank() && flutterAccount != storedAccount) {
      if (storedAccount != null) {
        // The account changed: drop the previous account's notifications and ledger.
        nm(ctx).activeNotifications
          .filter { it.tag?.startsWith(CHILD_TAG) == true || it.tag == SUMMARY_TAG }
          .forEach { nm(ctx).cancel(it.tag, it.id) }
        // commit is synchronous, so the parsing below already sees the removed keys.
        p.edit().remove(KEY).remove(SEEN).commit()
      }
      p.edit().putString("account", flutterAccount).commit()
    }
    // Entries parsed before a malformed element are kept.
    val entries = mutableListOf<NotificationEntry>()
    try {
      val arr = JSONArray(p.getString(KEY, "[]"))
      for (i in 0 until arr.length()) {
        val o = arr.getJSONObject(i)
        // Channel entries without a positive id are skipped.
        if (o.optString("kind", "channel") == "channel" && o.optInt("id") <= 0) continue
        entries.add(
          NotificationEntry(
            o.optInt("id"),
            o.optString("name"),
            o.optString("text"),
            o.optLong("ts"),
            o.optInt("messageId"),
            o.optString("kind", "channel"),
          ),
        )
      }
    } catch (_: Exception) { }
    // Only keys with the four listed prefixes survive; any other string is dropped here and is
    // gone after the next save.
    val seen = mutableListOf<String>()
    try {
      val arr = JSONArray(p.getString(SEEN, "[]"))
      for (i in 0 until arr.length()) {
        val key = arr.optString(i)
        if (key.startsWith("channel:") || key.startsWith("support:") ||
          key.startsWith("test:") || key.startsWith("channel_notice:")
        ) {
          seen.add(key)
        }
      }
    } catch (_: Exception) { }
    return NotificationLedger(entries, seen)
  }

  private fun save(ctx: Context, state: NotificationLedger) {
    val entriesArr = JSONArray()
    state.entries.forEach {
      entriesArr.put(
        JSONObject()
          .put("id", it.teacherId).put("name", it.name).put("text", it.text)
          .put("ts", it.at).put("messageId", it.messageId).put("kind", it.kind),
      )
    }
    // Entries and seen keys are written in one commit.
    sp(ctx).edit()
      .putString(KEY, entriesArr.toString())
      .putString(SEEN, JSONArray(state.seenKeys.toList()).toString())
      .commit()
  }

  /**
   * A blank or null path is ignored, so any previous avatar for that teacher stays stored.
   */
  fun setAvatar(ctx: Context, teacherId: Int, path: String?) {
    if (!path.isNullOrBlank()) sp(ctx).edit().putString("av_$teacherId", path).apply()
  }

  private fun icon(ctx: Context, t: NotificationEntry): Bitmap {
    // Channel notices never use a stored avatar; decodeFile returning null on an unreadable file
    // also falls through to the drawn avatar.
    val avatarPath = if (t.kind == CHANNEL_NOTICE) null else sp(ctx).getString("av_${t.teacherId}", null)
    if (!avatarPath.isNullOrBlank()) {
      try {
        BitmapFactory.decodeFile(avatarPath)?.let { return it }
      } catch (_: Exception) { }
    }
    // Fallback: letter avatar
    val size = 96
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = Color.rgb(61, 111, 102)
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
    paint.color = Color.WHITE
    paint.textSize = 44f
    paint.textAlign = Paint.Align.CENTER
    val fm = paint.fontMetrics
    // The baseline is moved so the glyph is centred vertically: since ascent is negative, ascent
    // -40 and descent 10 would give y = 48 - (-30)/2 = 63.
    canvas.drawText(t.name.take(1).ifEmpty { "讯" }, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2f, paint)
    return bmp
  }

  /**
   * The request code is teacherId clamped at 0. The data Uri includes kind, teacher and message,
   * so intents for different messages stay distinct PendingIntents and FLAG_UPDATE_CURRENT does
   * not overwrite one message's extras with another's.
   */
  private fun tap(ctx: Context, t: NotificationEntry): PendingIntent {
    val code = t.teacherId.coerceAtLeast(0)
    val i = NotificationNavigation.intent(ctx, t.teacherId, t.kind)
    i.data = Uri.parse("kxb://notification/${t.kind}/${t.teacherId}/${t.messageId}")
    if (t.kind != CHANNEL_NOTICE) i.putExtra("notificationEventId", t.messageId)
    return PendingIntent.getActivity(ctx, code, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  }

  /**
   * Every delete intent uses request code 0, so the data Uri built from the hash of the joined
   * keys is what separates one entry set's PendingIntent from another's.
   */
  private fun delete(ctx: Context, teachers: List<NotificationEntry>): PendingIntent {
    val keys = ArrayList(teachers.map { it.key })
    val i = Intent(ctx, NotifDismissReceiver::class.java)
    i.action = ACTION_MESSAGE_DISMISSED
    i.data = Uri.parse("kxb://dismiss/${keys.joinToString(",").hashCode()}")
    i.putStringArrayListExtra("entryKeys", keys)
    return PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  }

  /**
   * One tag per kind and teacher; id() then separates several messages from the same teacher.
   */
  private fun tag(t: NotificationEntry): String = "$CHILD_TAG${t.kind}.${t.teacherId}"

  /**
   * A positive messageId is the notification id, and otherwise the key's hash is used.
   */
  private fun id(t: NotificationEntry): Int =
    if (t.messageId > 0) t.messageId else t.key.hashCode()

  private fun shownName(ctx: Context, t: NotificationEntry): String =
    if (previewOn(ctx)) t.name else "快讯报"

  /**
   * Channel notices always show their text, which is the fixed line passed by showChannelNotice.
   */
  private fun shownText(ctx: Context, t: NotificationEntry): String =
    if (t.kind == CHANNEL_NOTICE || previewOn(ctx)) t.text else "收到一条新消息"

  /**
   * The span bolds only the name, covering indices 0 until name.length.
   */
  private fun previewLine(ctx: Context, t: NotificationEntry): SpannableString {
    val name = shownName(ctx, t)
    // Line breaks become spaces and the body is capped at 160 chars.
    val body = shownText(ctx, t).replace('\n', ' ').replace('\r', ' ').take(160)
    return SpannableString("$name $body").apply {
      setSpan(StyleSpan(Typeface.BOLD), 0, name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
  }

  /**
   * Brings the shown notifications in line with state.entries: stale children are cancelled,
   * changed or alerting entries are re-posted, and the summary is posted or cancelled according to
   * the entry count.
   */
  private fun post(ctx: Context, state: NotificationLedger, alertKey: String? = null) {
    NotificationChannels.ensureMsg(ctx)
    NotificationChannels.ensureQuiet(ctx)
    val manager = nm(ctx)
    val entries = state.entries
    val active = manager.activeNotifications.toList()
    val activeByKey = active.associateBy { Pair(it.tag, it.id) }
    // Channel ids exist only on API 26 and later; on older releases the map stays empty.
    val activeChannels = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      active.associateBy(
        keySelector = { Pair(it.tag, it.id) },
        valueTransform = { it.notification.channelId },
      )
    } else emptyMap()
    // Night DND state decides the channels used below.
    val nightDnd = FallbackPoll.inNightDnd(ctx)
    val desiredTags = entries.map { Pair<String?, Int>(tag(it), id(it)) }.toSet()
    // Only tagged children missing from the ledger are cancelled here; the summary is handled at
    // the end.
    active.filter { it.tag?.startsWith(CHILD_TAG) == true && !desiredTags.contains(Pair(it.tag, it.id)) }
      .forEach { manager.cancel(it.tag, it.id) }
    // The loop runs from the last entry to the first, so entries.first(), which the summary treats
    // as newest, is posted last.
    entries.asReversed().forEach { t ->
      // Only the entry matching alertKey may alert.
      val shouldAlert = t.key == alertKey
      val presentedName = shownName(ctx, t)
      val presentedText = shownText(ctx, t)
      // The channel of the notification already shown for this tag and id, if any, is passed in
      // along with the alert and night DND flags.
      val preferredChannel = messageNotificationChannel(
        shouldAlert,
        nightDnd,
        activeChannels[Pair(tag(t), id(t))],
      )
      val existing = activeByKey[Pair(tag(t), id(t))]
      // A non-alerting entry whose shown notification is already identical is not posted again.
      if (!shouldAlert && existing != null) {
        val sameChannel = android.os.Build.VERSION.SDK_INT <
          android.os.Build.VERSION_CODES.O || existing.notification.channelId == preferredChannel
        val stableContent = existing.notification.group == (if (entries.size > 1) GROUP else null) &&
          sameChannel &&
          existing.notification.visibility == Notification.VISIBILITY_PUBLIC &&
          existing.notification.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString() == presentedName &&
          existing.notification.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() ==
            presentedText.take(160) &&
          existing.notification.extras?.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString() ==
            presentedText.take(512)
        // return@forEach skips only this entry; the rest of the loop continues.
        if (stableContent) return@forEach
      }
      val child = NotificationCompat.Builder(ctx, preferredChannel)
        .setSmallIcon(R.drawable.ic_stat_xun)
        .setColor(0xFF3D6F66.toInt())
        .setLargeIcon(icon(ctx, t))
        .setContentTitle(presentedName)
        .setContentText(presentedText.take(160))
        .setStyle(NotificationCompat.BigTextStyle().setBigContentTitle(presentedName).bigText(presentedText.take(512)))
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setContentIntent(tap(ctx, t))
        .setDeleteIntent(delete(ctx, listOf(t)))
        .setAutoCancel(true)
        .setWhen(t.at).setShowWhen(true).setNumber(1)
        .setPriority(if (shouldAlert) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW)
        .setSilent(!shouldAlert)
        .setOnlyAlertOnce(!shouldAlert)
        // No builder defaults; sound and vibration come from the channel.
        .setDefaults(0)
        // Newest record gets the smallest sort key.
        .setSortKey((Long.MAX_VALUE - t.at).toString() + "_" + t.key)
      // An alerting child uses GROUP_ALERT_CHILDREN so that it can sound. The others use
      // GROUP_ALERT_SUMMARY, and since the summary is silent they stay quiet.
      if (entries.size > 1) {
        child.setGroup(GROUP)
        child.setGroupAlertBehavior(
          if (shouldAlert) NotificationCompat.GROUP_ALERT_CHILDREN
          else NotificationCompat.GROUP_ALERT_SUMMARY,
        )
      }
      manager.notify(tag(t), id(t), child.build())
    }

    // A single entry needs no group summary.
    if (entries.size <= 1) {
      // Cancelling here removes a summary left over from an earlier post that had more than one
      // entry.
      manager.cancel(SUMMARY_TAG, SUMMARY_ID)
      return
    }

    // Called with an empty ledger, post has already returned above, so first() always has an entry
    // here.
    val newest = entries.first()
    // A channel notice previews only itself.
    val preview =
      if (newest.kind == CHANNEL_NOTICE) NotificationPreview(listOf(newest), 0)
      else state.preview()
    // With three hidden rows the summary text is "+3"; with none it shows the entry count.
    val inbox = NotificationCompat.InboxStyle()
      .setBigContentTitle("快讯报")
      .setSummaryText(
        if (preview.hiddenCount > 0) "+${preview.hiddenCount}" else "${entries.size}条消息",
      )
    preview.rows.forEach { inbox.addLine(previewLine(ctx, it)) }
    // The summary uses the quiet channel during night DND and the normal one otherwise.
    val builder = NotificationCompat.Builder(ctx, if (nightDnd) "kxb_messages_quiet" else "kxb_messages")
      .setSmallIcon(R.drawable.ic_stat_xun).setColor(0xFF3D6F66.toInt())
      .setContentTitle("快讯报")
      .setContentText(shownText(ctx, newest))
      .setStyle(inbox)
      .setGroup(GROUP).setGroupSummary(true).setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
      .setContentIntent(tap(ctx, newest))
      .setDeleteIntent(delete(ctx, entries)).setAutoCancel(false)
      .setSilent(true).setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_MESSAGE)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setWhen(newest.at)
      .setNumber(if (lastTotalUnread > 0) lastTotalUnread else entries.size)
      .setDefaults(0)
    // The number shows lastTotalUnread when it is positive, and otherwise falls back to the entry
    // count, as it does after clearAll sets it to 0.
    manager.notify(SUMMARY_TAG, SUMMARY_ID, builder.build())
  }

  /** Latest known total unread count, shown as the summary's number. */
  @Volatile private var lastTotalUnread: Int = -1

  /**
   * Shows a channel notice for [messageId] unless the ids are invalid, the
   * recipient is not accepted, the notice is expired or offline notices are off.
   */
  fun showChannelNotice(
    ctx: Context,
    teacherId: Int,
    messageId: Int,
    sentAt: String,
    recipient: String,
    inAppBanner: Boolean = false,
    fromOfflinePush: Boolean = false,
  ): Boolean {
    // Non-positive ids are rejected before any receipt is recorded.
    if (teacherId <= 0 || messageId <= 0) return false
    if (!NotificationPreferences.acceptsRecipient(ctx, recipient)) return false
    // Only an explicit expired result drops the notice.
    if (ChannelNotificationFreshness.isExpired(sentAt) == true) return false
    if (fromOfflinePush && !NotificationPreferences.offlineNotificationsAllowed(ctx)) return false
    // The name and line are fixed, totalUnread is -1 so lastTotalUnread stays unchanged, and an
    // in-app banner turns alerting off.
    return add(
      ctx, teacherId, "快讯报", "有新消息",
      NotificationPreferences.quiet(ctx), NotificationPreferences.vibrate(ctx),
      -1, !inAppBanner, fromOfflinePush,
      messageId, NotificationPreferences.sound(ctx), CHANNEL_NOTICE,
    )
  }
  /**
   * Returns true only when the entry was accepted and posted. Each earlier exit returns false
   * after recording why, except the reception check, which returns before any receipt.
   */
  @Synchronized fun add(
    ctx: Context,
    teacherId: Int,
    name: String,
    line: String,
    quiet: Boolean,
    vibrate: Boolean = true,
    totalUnread: Int = -1,
    alert: Boolean = true,
    fromOfflinePush: Boolean = false,
    messageId: Int = 0,
    playSound: Boolean = true,
    kind: String = "channel",
    receiptTransport: String = if (fromOfflinePush) "jpush" else "ws",
  ): Boolean {
    if (!ReceptionState.isEnabled(ctx)) return false
    // A negative totalUnread keeps the previous count.
    if (totalUnread >= 0) lastTotalUnread = totalUnread
    // Record the receipt before any local suppression.
    DeliveryReceipts.record(ctx, messageId, kind, transport = receiptTransport)
    // Only "channel" and channel-notice kinds can be suppressed per teacher.
    if ((kind == "channel" || kind == CHANNEL_NOTICE) &&
      NotificationPreferences.suppressed(ctx, teacherId)) {
      DeliveryReceipts.record(ctx, messageId, kind, "suppressed", receiptTransport); return false
    }
    if (!NotificationChannels.isChannelUserEnabled(ctx, "kxb_messages")) {
      // The channel is disabled by the user; record it as blocked.
      DeliveryReceipts.record(ctx, messageId, kind, "blocked", receiptTransport)
      return false
    }
    // read may wipe the ledger and cancel notifications if the account changed.
    val state = read(ctx)
    // A channel message whose notice was already presented is not shown again.
    if (kind == "channel" && messageId > 0 &&
      state.seenKeys.contains("channel_notice:$messageId")) {
      DeliveryReceipts.record(ctx, messageId, kind, "suppressed", receiptTransport, "channel_notice_presented")
      return false
    }
    // Blank names and lines are replaced by fixed fallback strings after trimming.
    val safeName = name.trim().ifEmpty { "频道消息" }
    val safeLine = line.trim().ifEmpty { "[图片]" }
    val entry = NotificationEntry(
      teacherId,
      safeName,
      safeLine,
      System.currentTimeMillis(),
      messageId,
      kind,
    )
    // When the ledger rejects the entry, it is recorded as a duplicate and nothing is posted.
    if (!state.accept(entry)) {
      DeliveryReceipts.record(ctx, messageId, kind, "duplicate", receiptTransport)
      return false
    }
    val audible = !quiet && !FallbackPoll.inNightDnd(ctx)
    // An offline push never counts as an in-app banner, and the banner setting defaults to on.
    val inAppBanner = !fromOfflinePush && isAppResumed(ctx) && fsp(ctx).getBoolean("flutter.bannerInApp", true)
    // Alert only when not quiet, outside night DND and not shown as an in-app banner.
    val interrupt = alert && audible && !inAppBanner
    // A failure is recorded with its exception class name and then rethrown, so the caller still
    // sees it; any steps that had not yet run are skipped.
    return try {
      KeepAliveService.withBriefWake(ctx, "kxb:message") {
        // Post, record and persist before any sound or vibration.
        post(ctx, state, if (interrupt) entry.key else null)
        DeliveryReceipts.record(ctx, messageId, kind, "submitted", receiptTransport)
        save(ctx, state)
        // Channel notices are not reported to the fallback poll.
        if (kind != CHANNEL_NOTICE) {
          FallbackPoll.noteNotified(ctx, teacherId, messageId)
        }
        // Reception may have been turned off in the meantime.
        if (interrupt && ReceptionState.isEnabled(ctx)) {
          if (playSound) AlertSound.play(ctx)
          if (vibrate) {
            AlertSound.vibrate(ctx, "message")
          }
        }
      }
      true
    } catch (error: Exception) {
      val category = error.javaClass.simpleName
      DeliveryReceipts.record(ctx, messageId, kind, "failed", receiptTransport, category)
      Log.w("KxbTeacherNotif", "post failed: $category")
      throw error
    }
  }

  /**
   * Each dismissal changes the ledger, saves it, then re-posts so the summary and remaining
   * children match.
   */
  @Synchronized fun onMessageDismissed(ctx: Context, keys: Set<String>) {
    val state = read(ctx)
    state.dismiss(keys)
    save(ctx, state)
    post(ctx, state)
  }

  @Synchronized fun clear(ctx: Context, teacherId: Int) {
    val state = read(ctx)
    state.clearTeacher(teacherId)
    save(ctx, state)
    post(ctx, state)
  }

  /**
   * Only entries are cleared; seen keys persist, and post with no entries cancels every tagged
   * child and the summary.
   */
  @Synchronized fun clearAll(ctx: Context) {
    lastTotalUnread = 0
    val state = read(ctx)
    state.entries.clear()
    save(ctx, state)
    post(ctx, state)
  }

  /**
   * Reconciles the ledger with the notifications Android still shows and
   * saves it only if its entry count changed.
   */
  @Synchronized fun reconcileDismissed(ctx: Context) {
    // Unlike the other operations, this neither posts nor updates notifications; it only prunes
    // the ledger.
    val state = read(ctx)
    val live = nm(ctx).activeNotifications.mapTo(HashSet()) { Pair(it.tag, it.id) }
    val liveEntries = state.entries.filter { live.contains(Pair(tag(it), id(it))) }
    val liveKeys = liveEntries.map { it.key }.toSet()
    // Whether the summary is still shown is passed on together with the keys of the children that
    // are still live.
    val aggregateLive = live.contains(Pair(SUMMARY_TAG, SUMMARY_ID))
    val previousSize = state.entries.size
    state.reconcileVisible(liveKeys, aggregateLive)
    if (state.entries.size != previousSize) save(ctx, state)
  }

  /**
   * Re-posts the stored entries; does nothing while reception is off or the
   * ledger is empty.
   */
  @Synchronized fun refreshPresentation(ctx: Context) {
    // Unlike add, this returns before any read, so an account change is not noticed while
    // reception is off.
    if (!ReceptionState.isEnabled(ctx)) return
    val state = read(ctx)
    if (state.entries.isNotEmpty()) post(ctx, state)
  }
}
