package com.velrovio.app

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.util.Base64
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.BinaryMessenger
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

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

  fun notifications() = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.toList()
}
