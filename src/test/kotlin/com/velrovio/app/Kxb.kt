package com.velrovio.app

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Looper
import android.util.Base64
import java.time.Duration
import java.util.concurrent.TimeUnit
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** What the tests share: the app's context, the Dart side's stored values, and the engine's messenger. */
object Kxb {
  val app: Application get() = RuntimeEnvironment.getApplication()

  fun flutterPrefs() = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

  /** A session token whose claims name [role] and [id], as the server issues it. */
  fun token(role: String = "user", id: Int = 42): String {
    val claims = """{"typ":"$role","${if (role == "admin") "aid" else "uid"}":$id}"""
    return "h." + Base64.encodeToString(claims.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".s"
  }

  /** Signs in as [account] ("role:id"), as the Dart side stores it; reception is on. */
  fun signIn(account: String = "user:42", apiBase: String? = null) {
    val (role, id) = account.split(':')
    flutterPrefs().edit()
      .putString("flutter.token", token(role, id.toInt()))
      .putString("flutter.notificationAccount", account)
      .putString("flutter.sessionRole", role)
      .apply { if (apiBase != null) putString("flutter.notificationApiBase", apiBase) }
      .commit()
    ReceptionState.onUserOpen(app)
    // Static state outlives one test in the sandbox: each test gets a fresh engine.
    FlutterEngineCache.getInstance().put("kxb_messages_engine", null)
  }

  /** The messenger of the one engine the app runs. */
  fun messenger(): BinaryMessenger = BackgroundEngine.ensure(app).dartExecutor.binaryMessenger

  /** Plays Dart: calls [method] on "kxb/system" and gives the reply's value. */
  fun call(method: String, args: Map<String, Any?>? = null): Any? {
    val reply = messenger().callNative("kxb/system", method, args)
    idle()
    check(reply.answered) { "$method not answered" }
    return reply.value
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Waits, idling the main looper, until [done] holds (work on the app's own threads). */
  fun await(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!done()) {
      check(System.currentTimeMillis() < deadline) { "timed out" }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20)
    }
  }

  /** The account's presentation settings, stored as the Dart side syncs them: [version, flags, start, end]. */
  fun settings(vararg values: Int) =
    check(NotificationPreferences.sync(app, flutterPrefs().getString("flutter.token", "")!!, flutterPrefs().getString("flutter.notificationAccount", "")!!, values.toList()))

  /** A device with a sound volume and a default notification sound that Robolectric's media player knows. */
  fun soundDevice() {
    app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
    ShadowMediaPlayer.addMediaInfo(
      DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
      ShadowMediaPlayer.MediaInfo(500, 0),
    )
    AlertSound.warmUp(app)
    quietDown()
  }

  /** Lets the alert sound play to its end. */
  fun quietDown() = ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

  /** The alert sound AlertSound prepared. */
  fun ringtone(): Ringtone? = AlertSound::class.java.getDeclaredField("ringtone").let { it.isAccessible = true; it.get(AlertSound) as Ringtone? }

  fun notifications() = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.toList()
}
