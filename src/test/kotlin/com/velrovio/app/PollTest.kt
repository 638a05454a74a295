/*
 * Runs FallbackPoll against a local ApiServer that serves a temporary teachers file, which each
 * test rewrites to change what the next poll sees. The first poll only records baselines. A later
 * poll that finds a higher lastMessageId shows a notification and writes a delivery receipt,
 * unless the message is muted or too old. The tests also cover the server refusing an unsigned
 * user request, the poll alarm, uploading pending receipts, and how RequestSign builds its
 * signature and checks the device key.
 */
package com.velrovio.app

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import com.velrovio.stubs.server.ApiServer
import java.io.File
import java.nio.file.Files
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The fallback poll and the receipt upload against the API stand-in, and the request signature. */
@RunWith(RobolectricTestRunner::class)
class PollTest {
  /**
   * The file the server serves; teachers() overwrites it between polls.
   */
  private lateinit var data: File
  private lateinit var server: ApiServer

  /**
   * The file is written before the server starts, so the first request already finds data. Port 0
   * lets the server pick a free port, and signIn points the app's API base at it.
   */
  @Before fun startServer() {
    data = Files.createTempFile("teachers", ".json").toFile()
    teachers(101, sentAt = "")
    server = ApiServer(0, data.toPath()).start()
    Kxb.signIn(apiBase = "http://127.0.0.1:${server.port()}")
    // Settings version 1 with flags 3; the upload test expects this version.
    Kxb.settings(1, 3, 0, 0)
  }

  @After fun stopServer() = server.stop()

  /**
   * Writes one teacher, id 7, whose lastMessageId is mathMessage. An empty sentAt is written as
   * "".
   */
  private fun teachers(mathMessage: Int, sentAt: String, muted: Boolean = false) = data.writeText(
    """{"teachers":[{"id":7,"name":"数学频道","lastMessageId":$mathMessage,"lastContent":"明天考试","lastSentAt":"$sentAt","unread":2,"muted":$muted,"dnd":false}]}""",
  )

  @Test fun firstPollKeepsBaselinesThenANewMessageIsShown() {
    // This first poll sets the baseline, so message 101 shows nothing.
    FallbackPoll.poll(Kxb.app)
    assertTrue(Kxb.notifications().isEmpty())
    // A sentAt of the current time in milliseconds keeps 102 fresh.
    teachers(102, sentAt = System.currentTimeMillis().toString())
    FallbackPoll.poll(Kxb.app)
    assertEquals(102, Kxb.notifications().single().id)
    // Notifications found by polling are recorded with transport "poll".
    assertEquals("poll", DeliveryReceipts.history(Kxb.app).single()["transport"])
  }

  @Test fun mutedOrExpiredMessageShowsNothing() {
    FallbackPoll.poll(Kxb.app)
    // Message 102 is muted, so it shows nothing.
    teachers(102, sentAt = "", muted = true)
    FallbackPoll.poll(Kxb.app)
    // Message 103 was sent an hour ago (3,600,000 ms), so it shows nothing either.
    teachers(103, sentAt = (System.currentTimeMillis() - 3_600_000).toString())
    FallbackPoll.poll(Kxb.app)
    assertTrue(Kxb.notifications().isEmpty())
    // History holds exactly one row, and its state is "suppressed".
    assertEquals("suppressed", DeliveryReceipts.history(Kxb.app).single()["state"])
  }

  @Test fun unsignedUserPollIsRefusedAdminPollNeedsNoSignature() {
    val url = java.net.URL("http://127.0.0.1:${server.port()}/api/teachers")
    // A bare request with only a bearer header and no signature headers is answered with 401.
    val plain = url.openConnection() as java.net.HttpURLConnection
    plain.setRequestProperty("Authorization", "Bearer x")
    assertEquals(401, plain.responseCode)
    // Only the stored role changes; the token still names user 42.
    Kxb.flutterPrefs().edit().putString("flutter.sessionRole", "admin").commit()
    FallbackPoll.poll(Kxb.app)
    teachers(102, sentAt = "")
    FallbackPoll.poll(Kxb.app)
    assertEquals(102, Kxb.notifications().single().id) // the admin list needs no signature
  }

  @Test fun pollAlarmReschedulesAndPolls() {
    FallbackPoll.poll(Kxb.app)
    teachers(102, sentAt = "")
    // The receiver polls asynchronously, so the test waits until a notification appears.
    Kxb.app.sendBroadcast(Intent(Kxb.app, PollReceiver::class.java))
    Kxb.await { Kxb.notifications().isNotEmpty() }
    val alarms = shadowOf(Kxb.app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    // Handling the alarm also schedules the next poll.
    assertTrue(alarms.any { shadowOf(it.operation).savedIntent.component?.className == PollReceiver::class.java.name })
  }

  @Test fun receiptsUploadAndClearTheirPendingEvents() {
    DeliveryReceipts.record(Kxb.app, 55, "channel", "submitted", "ws")
    val pending = Kxb.app.getSharedPreferences("kxb_delivery_receipts", Context.MODE_PRIVATE)
    // The upload runs on the receipts worker; a flush left scheduled by an earlier test is not waited for.
    Kxb.await { DeliveryReceipts.flush(Kxb.app); server.receipts.isNotEmpty() && JSONObject(pending.getString("events", "{}")!!).length() == 0 }
    val upload = JSONObject(server.receipts.first())
    assertEquals(55, upload.getJSONArray("messageIds").getInt(0))
    // The upload carries the settings version stored in startServer.
    assertEquals(1, upload.getInt("settingsVersion"))
  }

  @Test fun signatureIsTheHmacOfTheRequestUnderTheJoinedKey() {
    // Reads RequestSign's private IntArray fields by reflection.
    fun half(name: String) = RequestSign::class.java.getDeclaredField(name).let { it.isAccessible = true; it.get(RequestSign) as IntArray }
    val (primary, secondary) = half("primary") to half("secondary")
    // Key byte i is primary[i] XOR the byte at the mirror position at the end of secondary.
    val key = ByteArray(primary.size) { (primary[it] xor secondary[secondary.size - 1 - it]).toByte() }
    val token = "header.payload.signature-tail-1234567890"
    val h = RequestSign.create(token, "ab".repeat(32), nowMs = 1_700_000_000_000, nonce = "0011223344556677")
    val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
    // The signed text is "1", the time, the nonce and the token's last 16 characters, joined by
    // newlines. Here that tail is "-tail-1234567890". The signature is the first 32 hex characters
    // of the HMAC-SHA256.
    val expected = mac.doFinal("1\n1700000000000\n0011223344556677\n${token.takeLast(16)}".toByteArray())
      .joinToString("") { "%02x".format(it) }.take(32)
    assertEquals(expected, h.sign)
    // With a 64-character hex device key, the proof is 32 characters long.
    assertEquals(32, h.proof!!.length)
    assertEquals(16, RequestSign.nonce().length)
    // A key that is not hex gives no proof.
    assertNull(RequestSign.create(token, "not-a-key").proof)
    Kxb.flutterPrefs().edit().putString("flutter.kxbDeviceKey", "zz".repeat(32)).commit()
    // A stored key of non-hex characters reads as null.
    assertNull(RequestSign.deviceKeyFromPrefs(Kxb.app))
    Kxb.flutterPrefs().edit().putString("flutter.kxbDeviceKey", "AB".repeat(32)).commit()
    // An uppercase hex key is returned exactly as stored.
    assertEquals("AB".repeat(32), RequestSign.deviceKeyFromPrefs(Kxb.app))
  }
}
