package com.velrovio.app

import android.app.Notification
import com.velrovio.stubs.keystore.AndroidKeyStoreProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric and plays the Dart side from an input file:
 *   mvn -q test -Dtest=Start -Dkxb.input=src/test/resources/start-sample.json
 * {"prefs": {FlutterSharedPreferences values}, "calls": [{"method": ..., "arguments": {...}}]}
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test fun run() {
    val input = JSONObject(File(System.getProperty("kxb.input") ?: error("-Dkxb.input=FILE")).readText())
    // The host's part: a device with a keystore, sound volume and a default notification sound.
    AndroidKeyStoreProvider.install()
    Kxb.soundDevice()
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val prefs = input.optJSONObject("prefs") ?: JSONObject()
    val edit = Kxb.flutterPrefs().edit()
    for (key in prefs.keys()) {
      when (val v = prefs.get(key)) {
        is Boolean -> edit.putBoolean(key, v)
        is Int -> edit.putLong(key, v.toLong())
        is Long -> edit.putLong(key, v)
        else -> edit.putString(key, v.toString())
      }
    }
    edit.commit()
    val messenger = Kxb.messenger()
    val calls = input.optJSONArray("calls") ?: JSONArray()
    for (i in 0 until calls.length()) {
      val c = calls.getJSONObject(i)
      val channel = c.optString("channel", "kxb/system")
      val reply = messenger.callNative(channel, c.getString("method"), plain(c.opt("arguments")))
      runCatching { Kxb.await { reply.answered } }
      println("$channel ${c.getString("method")} -> ${if (reply.answered) reply.value else "(no reply)"}")
    }
    println("notifications:")
    for (n in Kxb.notifications()) {
      val extras = n.notification.extras
      println("  tag=${n.tag} id=${n.id} channel=${n.notification.channelId} " +
        "title=${extras.getCharSequence(Notification.EXTRA_TITLE)} text=${extras.getCharSequence(Notification.EXTRA_TEXT)}")
    }
    println("calls to Dart:")
    for (s in messenger.sentToDart) println("  ${s.channel} ${s.method} ${s.arguments}")
  }

  /** JSON as the Flutter codec hands it over: maps, lists, and ints where they fit. */
  private fun plain(v: Any?): Any? = when (v) {
    null, JSONObject.NULL -> null
    is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it)) }
    is JSONArray -> (0 until v.length()).map { plain(v.get(it)) }
    is Long -> if (v in Int.MIN_VALUE..Int.MAX_VALUE) v.toInt() else v
    else -> v
  }
}
