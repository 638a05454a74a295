/*
 * Builds MainActivity after signing in and drives its "kxb/system" and "kxb/mobile_capture_guard"
 * channels the way Dart would. Kxb.call idles the main looper and needs a reply at once. Methods
 * that answer later, such as the captcha, key attestation and capture guard, go through callNative
 * and are then idled or awaited. The effects are checked through the notification manager, the
 * started activities and services, the scheduled alarms, the window flags and the calls sent back
 * to Dart.
 */
package com.velrovio.app

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Vibrator
import android.provider.Settings
import android.view.WindowManager
import android.webkit.WebView
import com.velrovio.stubs.keystore.AndroidKeyStoreProvider
import java.io.File
import java.security.cert.CertificateFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** "kxb/system" as MainActivity answers it, with the Dart side played through the engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class SystemChannelTest {
  /**
   * Set in start; the tests read its started activities and window flags.
   */
  private lateinit var activity: MainActivity

  @Before fun start() {
    Kxb.signIn()
    // The preference is stored before the activity is built.
    Kxb.flutterPrefs().edit().putBoolean("flutter.bannerInApp", false).commit()
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  }

  /**
   * Returns the reply: true when the notification was shown.
   */
  private fun notify(teacherId: Int, messageId: Int, quiet: Boolean = false) =
    Kxb.call("notifyTeacher", mapOf("teacherId" to teacherId, "name" to "数学频道", "line" to "明天考试", "messageId" to messageId, "quiet" to quiet))

  @Test fun callReachesTheAppAndTellsDartOfTheLaunch() {
    assertEquals(false, Kxb.call("isReceptionPaused"))
    // Launching the activity has already sent Dart exactly these two calls, in this order.
    assertEquals(listOf("receptionResumed", "notificationOpened"), Kxb.messenger().sentToDart.map { it.method })
    // pauseReception and resumeReception each answer with a positive Long.
    assertTrue(Kxb.call("pauseReception") as Long > 0)
    assertEquals(true, Kxb.call("isReceptionPaused"))
    assertTrue(Kxb.call("resumeReception") as Long > 0)
    assertEquals(false, Kxb.call("isReceptionPaused"))
    assertEquals(true, Kxb.call("isAppResumed"))
    assertEquals("1.0.0", (Kxb.call("appVersion") as Map<*, *>)["versionName"])
    assertEquals(35, (Kxb.call("deviceInfo") as Map<*, *>)["sdk"])
    assertEquals(true, (Kxb.call("notificationStatus") as Map<*, *>)["notifications"])
    // MainActivity answers envCheck with a map whose "v" is 2.
    assertEquals(2, (Kxb.call("envCheck") as Map<*, *>)["v"])
    assertEquals(io.flutter.plugin.common.BinaryMessenger.Reply.NotImplemented, Kxb.call("noSuchMethod"))
  }

  @Test fun newMessageNotifiesWithSoundAndVibrationQuietDoesNeither() {
    // Version 1 with flags 3, the same settings as in the poll tests.
    Kxb.settings(1, 3, 0, 0)
    Kxb.soundDevice()
    assertEquals(true, notify(7, 101))
    val shown = Kxb.notifications().single { it.tag == "kxb.message.channel.7" }
    assertEquals(101, shown.id)
    // The loud notification goes on "kxb_messages"; the ringtone and the vibrator are checked
    // next.
    assertEquals("kxb_messages", shown.notification.channelId)
    assertTrue(Kxb.ringtone()!!.isPlaying)
    assertTrue(shadowOf(Kxb.app.getSystemService(Vibrator::class.java)).isVibrating)
    assertEquals(false, notify(7, 101)) // the ledger drops a repeat

    // Let the ringtone finish and reset the vibrator, so the quiet checks start clean.
    Kxb.quietDown()
    org.robolectric.shadows.ShadowVibrator.reset()
    assertEquals(true, notify(8, 102, quiet = true))
    assertFalse(Kxb.ringtone()!!.isPlaying)
    assertFalse(shadowOf(Kxb.app.getSystemService(Vibrator::class.java)).isVibrating)
    // With two teachers' notifications showing, a summary tagged "kxb.summary" is also present.
    assertTrue(Kxb.notifications().any { it.tag == "kxb.summary" })
  }

  @Test fun alertFollowsTheRingerButPreviewAlwaysPlays() {
    Kxb.soundDevice()
    val audio = Kxb.app.getSystemService(AudioManager::class.java)
    // In silent mode the real alert stays quiet, but the preview plays.
    audio.ringerMode = AudioManager.RINGER_MODE_SILENT
    Kxb.call("playAlert", mapOf("preview" to false))
    assertFalse(Kxb.ringtone()!!.isPlaying)
    Kxb.call("playAlert", mapOf("preview" to true))
    assertTrue(Kxb.ringtone()!!.isPlaying)
    // vibrate returns false in silent mode and true in normal mode.
    assertEquals(false, Kxb.call("vibrate", mapOf("src" to "settings")))
    audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
    assertEquals(true, Kxb.call("vibrate", mapOf("src" to "settings")))
    val log = (Kxb.call("vibLog") as String).lines().takeLast(2)
    // The log lines end in "src outcome", as AlertSound writes them.
    assertTrue(log[0].endsWith("settings silent") && log[1].endsWith("settings ok"))
    assertEquals(false, Kxb.call("channelSound", mapOf("id" to "kxb_messages")))
    // Both the existing message channel and an unknown id report no sound.
    assertEquals(false, Kxb.call("channelSound", mapOf("id" to "no_such_channel")))
  }

  @Test fun channelNoticeOnlyForTheStoredRecipient() {
    fun notice(id: Int, account: String) =
      Kxb.call("showChannelNotice", mapOf("teacherId" to 8, "id" to id, "sentAt" to "", "account" to account))
    // Only the list that contains user 42 is shown; the others return false.
    assertEquals(true, notice(201, "user:41,42"))
    assertEquals(false, notice(202, "user:41"))
    assertEquals(false, notice(203, "admin:42"))
    assertEquals(listOf(201), Kxb.notifications().map { it.id })
  }

  @Test fun tappedNotificationIsHandedToDartOnce() {
    notify(7, 101)
    val tap = Kxb.notifications().single().notification.contentIntent
    // The tap's saved intent relaunches MainActivity just as tapping would.
    val intent = shadowOf(tap).savedIntent
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    assertEquals(mapOf("teacherId" to 7, "kind" to "channel", "account" to "user:42"), Kxb.call("takeLaunchNotification"))
    // The launch notification is handed over once, and then null is returned.
    assertNull(Kxb.call("takeLaunchNotification"))
  }

  @Test fun clearingAndSwipeDismissRemoveNotifications() {
    notify(7, 101); notify(8, 102); notify(9, 103)
    // Clearing by teacher id removes that teacher's notification.
    Kxb.call("clearTeacherNotif", mapOf("teacherId" to 7))
    assertFalse(Kxb.notifications().any { it.id == 101 })
    val swipe = shadowOf(Kxb.notifications().single { it.id == 102 }.notification.deleteIntent).savedIntent
    // Delivering the delete intent the way a swipe does removes notification 102.
    NotifDismissReceiver().onReceive(Kxb.app, swipe)
    assertEquals(listOf(103), Kxb.notifications().map { it.id })
    Kxb.call("clearAllNotif")
    assertTrue(Kxb.notifications().isEmpty())
  }

  @Test fun exitStopsReceptionAndClearsNotifications() {
    notify(7, 101)
    // armExit gives a revision, and finishExit takes it back.
    val revision = Kxb.call("armExit") as Long
    Kxb.call("finishExit", mapOf("revision" to revision))
    assertTrue(Kxb.notifications().isEmpty())
    assertEquals(true, Kxb.call("isReceptionPaused"))
    // After exit, reception is paused and new messages are not shown.
    assertEquals(false, notify(7, 102))
    assertEquals(true, Kxb.call("moveTaskToBack"))
  }

  @Test fun humanCaptchaReturnsTheProofOrNull() {
    val page = "https://kxb.example/api/security-captcha"
    // callNative is used because the reply only arrives after the page hands over a proof.
    val reply = Kxb.messenger().callNative("kxb/system", "humanCaptcha", mapOf("url" to page, "dark" to true))
    Kxb.idle()
    val web = ShadowDialog.getLatestDialog().findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    assertEquals(page, shadowOf(web).lastLoadedUrl)
    val bridge = shadowOf(web).getJavascriptInterface(AliyunCaptcha.JS_NAME)
    // Calls the bridge's proof method by reflection, the way the page's script would.
    bridge.javaClass.getMethod("proof", String::class.java).invoke(bridge, "proof-token")
    Kxb.idle()
    assertEquals("proof-token", reply.value)
    // An accepted proof also closes the dialog.
    assertFalse(ShadowDialog.getLatestDialog().isShowing)

    val closed = Kxb.messenger().callNative("kxb/system", "humanCaptcha", mapOf("url" to page))
    // Closing the dialog answers null.
    ShadowDialog.getLatestDialog().dismiss()
    Kxb.idle()
    assertTrue(closed.answered && closed.value == null)
  }

  @Test fun humanCaptchaRefusesAnotherPageWithoutADialog() {
    val before = ShadowDialog.getShownDialogs().size
    // An http page and a different path both return null at once.
    assertNull(Kxb.call("humanCaptcha", mapOf("url" to "http://kxb.example/api/security-captcha")))
    assertNull(Kxb.call("humanCaptcha", mapOf("url" to "https://kxb.example/other")))
    // No dialog is shown for a refused URL.
    assertEquals(before, ShadowDialog.getShownDialogs().size)
  }

  @Test fun keyAttestGivesTheChainOfANewKey() {
    // The key attestation needs the keystore provider, and its reply comes off the main thread, so
    // the test waits for it.
    AndroidKeyStoreProvider.install()
    fun attest(challenge: String): Map<*, *> {
      val reply = Kxb.messenger().callNative("kxb/system", "keyAttest", mapOf("challenge" to challenge))
      Kxb.await { reply.answered }
      return reply.value as Map<*, *>
    }
    val first = attest("00ff10ab")
    assertEquals("ok", first["status"])
    val certs = (first["chain"] as List<*>).map {
      CertificateFactory.getInstance("X.509").generateCertificate(android.util.Base64.decode(it as String, 0).inputStream())
    }
    assertEquals(2, certs.size)
    // The first certificate is signed by the second one's key.
    certs[0].verify(certs[1].publicKey)
    // Each call makes a new key, so a repeated challenge gives a different public key.
    assertNotEquals(certs[0].publicKey, (attest("00ff10ab")["chain"] as List<*>)[0].let { c ->
      CertificateFactory.getInstance("X.509").generateCertificate(android.util.Base64.decode(c as String, 0).inputStream()).publicKey
    })
    assertEquals("temp", attest("abc")["status"])
    // The challenges "abc" and "zz" give status "temp".
    assertEquals("temp", attest("zz")["status"])
  }

  @Test fun preferencesSyncOnlyForTheCurrentSession() {
    val token = Kxb.flutterPrefs().getString("flutter.token", "")
    // Accepted only for the current token and account; the new version 2 then shows up in the
    // registration reply.
    assertEquals(true, Kxb.call("syncNotificationPreferences", mapOf("session" to token, "account" to "user:42", "settings" to listOf(2, 3, 0, 0))))
    assertEquals(2, (Kxb.call("jiguangGetRegistrationId") as Map<*, *>)["settingsVersion"])
    // A different session is refused.
    assertEquals(false, Kxb.call("syncNotificationPreferences", mapOf("session" to "other", "account" to "user:42", "settings" to listOf(3, 3, 0, 0))))
    // Going back to version 1 is refused as well.
    assertEquals(false, Kxb.call("syncNotificationPreferences", mapOf("session" to token, "account" to "user:42", "settings" to listOf(1, 3, 0, 0))))
  }

  @Test fun testNotificationReceiptsAndRegistration() {
    assertEquals(true, Kxb.call("showNotificationTest", mapOf("id" to 303)))
    // The test notification is tagged "kxb.message.test.0" and keeps the id it was given.
    assertEquals("kxb.message.test.0", Kxb.notifications().single { it.id == 303 }.tag)
    Kxb.call("recordNotificationEvent", mapOf("id" to 77, "kind" to "channel", "state" to "received", "transport" to "ws"))
    val history = (Kxb.call("notificationHistory") as List<*>).map { it as Map<*, *> }
    assertEquals(setOf(303, 77), history.map { it["id"] }.toSet())
    // History has both the shown test notification, recorded as "submitted", and the recorded
    // event for 77.
    assertEquals("submitted", history.single { it["id"] == 303 }["state"])
    val registration = Kxb.call("jiguangGetRegistrationId") as Map<*, *>
    // The registration id reported is JPush's own.
    assertEquals(cn.jpush.android.api.JPushInterface.getRegistrationID(Kxb.app), registration["registrationId"])
    assertTrue((registration["registrationId"] as String).isNotEmpty())
  }

  @Test fun systemPagesAndUpdateInstall() {
    assertEquals(true, Kxb.call("openAppSettings"))
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    assertEquals(true, Kxb.call("openChannelSettings", mapOf("id" to "kxb_messages")))
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    assertEquals(true, Kxb.call("openUrl", mapOf("url" to "https://kxb.example/help")))
    assertEquals(true, Kxb.call("requestNotification"))
    // The APK has to sit in the directory that apkCacheDir returns.
    val dir = File(Kxb.call("apkCacheDir") as String)
    val apk = File(dir, "kxb.apk").apply { writeBytes(ByteArray(2048)) }
    assertEquals(true, Kxb.call("installApk", mapOf("path" to apk.path)))
    val install = shadowOf(activity).nextStartedActivity
    // The file is handed to the installer as a content URI under the file provider's "updates"
    // path.
    assertEquals("content://com.velrovio.app.fileprovider/updates/kxb.apk", install.data.toString())
    // A missing file returns false.
    assertEquals(false, Kxb.call("installApk", mapOf("path" to File(dir, "missing.apk").path)))
  }

  @Test fun keepAliveStartsTheServiceAndThePoll() {
    assertEquals(true, Kxb.call("startKeepAlive"))
    // Starting keep-alive starts the service and schedules the poll alarm.
    assertEquals(KeepAliveService::class.java.name, shadowOf(Kxb.app).nextStartedService.component!!.className)
    val alarms = shadowOf(Kxb.app.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms
    assertTrue(alarms.any { shadowOf(it.operation).savedIntent.component?.className == PollReceiver::class.java.name })
    assertEquals(true, Kxb.call("wsAlive"))
    assertEquals(true, Kxb.call("stopKeepAlive"))
    // Stopping it leaves no alarms at all.
    assertTrue(shadowOf(Kxb.app.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.isEmpty())
  }

  @Test fun captureGuardSecuresTheWindow() {
    // setProtected(true) sets FLAG_SECURE right away.
    val reply = Kxb.messenger().callNative("kxb/mobile_capture_guard", "setProtected", true)
    Kxb.idle()
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    // The reply to the first call only arrives after two seconds of main-looper time.
    org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
    assertTrue(reply.answered)
    val off = Kxb.messenger().callNative("kxb/mobile_capture_guard", "setProtected", false)
    // Turning protection off answers true and clears FLAG_SECURE.
    assertEquals(true, off.value)
    assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE == 0)
  }
}
