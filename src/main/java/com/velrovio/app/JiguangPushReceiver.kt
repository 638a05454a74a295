/*
 * Handles JPush SDK callbacks by keeping the latest registration ID and turning custom messages
 * into notifications. A message body must be JSON carrying kxb = 4 and a recipient that
 * NotificationPreferences accepts, and it is then routed by kind to a verification notice, a
 * channel notice or a message notification. For message kinds, a delivery receipt with transport
 * "jpush" is written at each exit: on arrival, when offline notifications are blocked, when the
 * channel is suppressed and when the message has expired. Otherwise KeepAliveService is started
 * and TeacherNotifier posts the notification.
 */
package com.velrovio.app

import android.content.Context
import android.util.Log
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.service.JPushMessageReceiver
import org.json.JSONObject

class JiguangPushReceiver : JPushMessageReceiver() {
    override fun onRegister(context: Context?, registrationId: String?) {
        // Blank IDs are ignored, leaving any earlier registration in place.
        if (!registrationId.isNullOrBlank()) {
            KxbApplication.lastRegistrationId = registrationId
            KxbApplication.registered = true
        }
    }

    override fun onMessage(context: Context?, customMessage: CustomMessage?) {
        // The application context is taken so later calls don't hold the receiver's context.
        val appContext = context?.applicationContext ?: return
        if (!ReceptionState.isEnabled(appContext)) return
        try {
            // A null message returns quietly, while non-JSON text throws into the catch.
            val payload = JSONObject(customMessage?.message ?: return)
            // getInt and getString throw on missing fields, so a malformed payload is rejected
            // through the catch.
            if (payload.getInt("kxb") != 4 ||
                !NotificationPreferences.acceptsRecipient(appContext, payload.getString("recipient"))
            ) {
                return
            }
            // Unrecognised kinds match no branch and are dropped silently.
            when (payload.getString("kind")) {
                "verification" -> VerificationNotice.show(
                    appContext,
                    payload.getString("noticeId"),
                    payload.getLong("expiresAt"),
                    payload.getString("recipient"),
                )

                "channel_notice" -> {
                    // Pushed settings are stored before the notice is shown, so it uses them.
                    NotificationPreferences.applyPush(
                        appContext,
                        payload.optJSONObject("settings"),
                    )
                    TeacherNotifier.showChannelNotice(
                        appContext,
                        payload.getInt("teacherId"),
                        payload.getInt("id"),
                        payload.optString("sentAt"),
                        payload.getString("recipient"),
                        fromOfflinePush = true,
                    )
                }

                "channel", "support", "test" -> {
                    val kind = payload.getString("kind")
                    val teacherId = payload.getInt("teacherId")
                    val messageId = payload.getInt("id")
                    // Only channel messages need positive IDs; support and test pass with any
                    // value.
                    if (kind == "channel" && (teacherId <= 0 || messageId <= 0)) return
                    // The arrival is recorded before any filtering, so blocked or suppressed
                    // entries follow it.
                    DeliveryReceipts.record(
                        appContext, messageId, kind, transport = "jpush"
                    )
                    // Settings are applied before the checks below, so those checks see the pushed
                    // values.
                    NotificationPreferences.applyPush(
                        appContext,
                        payload.optJSONObject("settings"),
                    )
                    if (!NotificationPreferences.offlineNotificationsAllowed(appContext)) {
                        DeliveryReceipts.record(
                            appContext, messageId, kind, "blocked", "jpush"
                        )
                        return
                    }
                    if (kind == "channel" &&
                        NotificationPreferences.suppressed(appContext, teacherId)
                    ) {
                        DeliveryReceipts.record(
                            appContext, messageId, kind, "suppressed", "jpush"
                        )
                        return
                    }
                    // The keep-alive service starts only for messages that passed every filter.
                    KeepAliveService.start(appContext)
                    if (kind == "channel") {
                        // Freshness here is judged without a server time, unlike the poll path.
                        when (ChannelNotificationFreshness.isExpired(payload.optString("sentAt"))) {
                            true -> {
                                DeliveryReceipts.record(
                                    appContext,
                                    messageId,
                                    kind,
                                    "suppressed",
                                    "jpush",
                                    "notification_expired",
                                )
                                return
                            }
                            null -> Log.d(
                                "KxbJiguangPush",
                                "Channel alert timestamp unavailable",
                            )
                            false -> Unit
                        }
                    }
                    // Quiet, vibrate and sound are read after applyPush, and alert is always true
                    // on this path.
                    TeacherNotifier.add(
                        appContext,
                        teacherId,
                        payload.getString("name"),
                        payload.getString("body"),
                        quiet = NotificationPreferences.quiet(appContext),
                        vibrate = NotificationPreferences.vibrate(appContext),
                        alert = true,
                        fromOfflinePush = true,
                        messageId = messageId,
                        playSound = NotificationPreferences.sound(appContext),
                        kind = kind,
                    )
                }
            }
        } catch (e: Exception) {
            // Only the exception class is logged, never the payload.
            Log.w("KxbJiguangPush", "Rejected push: ${e.javaClass.simpleName}")
        }
    }
}
