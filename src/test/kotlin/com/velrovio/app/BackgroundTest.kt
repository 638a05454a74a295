/*
 * Starts the keep-alive service, boot receiver and watchdog receiver as the system would, with the
 * user signed in first. The service brings up a background engine. Its "kxb/system" bridge shows
 * notifications and passes screen events on to Dart. When destroyed, the service leaves a restart
 * alarm. Without a stored token, no engine is cached. The boot broadcast starts the service, and
 * the watchdog broadcast reaches Dart and schedules both the watchdog alarm and the poll alarm.
 */
package com.velrovio.app

import android.app.AlarmManager
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What the system starts: the keep-alive service, its background engine, boot and watchdog alarms. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
  /**
   * signIn stores a token, turns reception on and clears the cached engine, so each test builds
   * its own.
   */
  @Before fun signIn() = Kxb.signIn()

  @Test fun keepAliveServiceRunsTheBackgroundEngineWhoseBridgeAnswers() {
    // Runs create and then startCommand with flags 0 and start id 1, as the system does.
    val service = Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1)
    assertTrue(KeepAliveService.running)
    assertEquals(KeepAliveService.NOTIF_ID, shadowOf(service.get()).lastForegroundNotificationId)
    // Reception is not paused, because signIn called ReceptionState.onUserOpen.
    assertEquals(false, Kxb.call("isReceptionPaused"))
    assertEquals(true, Kxb.call("notifyTeacher", mapOf("teacherId" to 7, "name" to "数学频道", "line" to "明天考试", "messageId" to 101)))
    // The notification's id is the message id and its tag carries the teacher id 7.
    assertEquals(101, Kxb.notifications().single { it.tag == "kxb.message.channel.7" }.id)
    // The background engine answers envCheck with NotImplemented, whereas MainActivity returns a
    // map.
    assertEquals(io.flutter.plugin.common.BinaryMessenger.Reply.NotImplemented, Kxb.call("envCheck"))
    Kxb.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
    Kxb.idle()
    // The screen-on broadcast reaches Dart as a "systemEvent" call with "screen_on".
    assertTrue(Kxb.messenger().sentToDart.any { it.method == "systemEvent" && it.arguments == "screen_on" })
    // Destroying the service must leave an alarm that restarts it.
    service.destroy()
    val alarms = shadowOf(Kxb.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    assertTrue(alarms.any { shadowOf(it.operation).savedIntent.action == KeepAliveService.ACTION_RESTART })
  }

  @Test fun noTokenNoEngine() {
    // The token is removed after signIn, so the service has no session to run with.
    Kxb.flutterPrefs().edit().remove("flutter.token").commit()
    Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1)
    assertEquals(null, io.flutter.embedding.engine.FlutterEngineCache.getInstance().get("kxb_messages_engine"))
  }

  @Test fun bootAndWatchdogStartTheServiceAndThePoll() {
    // setClass makes this an explicit broadcast to BootReceiver.
    Kxb.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(Kxb.app, BootReceiver::class.java))
    Kxb.idle()
    assertEquals(KeepAliveService::class.java.name, shadowOf(Kxb.app).nextStartedService.component!!.className)
    Kxb.app.sendBroadcast(Intent(KeepAliveService.ACTION_WATCHDOG).setClass(Kxb.app, KeepAliveReceiver::class.java))
    // The watchdog's work runs off the main thread, so the test waits for Dart to receive
    // "watchdog".
    Kxb.await { Kxb.messenger().sentToDart.any { it.arguments == "watchdog" } }
    val alarms = shadowOf(Kxb.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    assertTrue(alarms.any { shadowOf(it.operation).savedIntent.action == KeepAliveService.ACTION_WATCHDOG })
    // Besides rescheduling itself, the watchdog leaves the fallback poll alarm.
    assertTrue(alarms.any { shadowOf(it.operation).savedIntent.component?.className == PollReceiver::class.java.name })
  }
}
