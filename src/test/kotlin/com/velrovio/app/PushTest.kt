/*
 * Sends the push broadcast, limited to this app's package, with either a JSON message or a
 * registration id, then idles the main looper so the receiver's work runs. A message is shown only
 * when its "kxb" version, kind and recipient fit the signed-in account. Shown messages leave a
 * "jpush" receipt. Pausing reception stops push, and the next user open starts it again. A
 * registration id from the broadcast is kept throughout.
 */
package com.velrovio.app

import android.content.Intent
import cn.jpush.android.service.JPushMessageReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** JPush messages, delivered as the push service's broadcast to the receiver the manifest declares. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
  /**
   * Each test signs in as user:42.
   */
  @Before fun signIn() = Kxb.signIn()

  private fun push(extra: String, value: String) {
    // setPackage limits delivery to this app's receivers.
    Kxb.app.sendBroadcast(Intent(JPushMessageReceiver.ACTION).setPackage(Kxb.app.packageName).putExtra(extra, value))
    Kxb.idle()
  }

  private fun message(json: String) = push(JPushMessageReceiver.EXTRA_MESSAGE, json)

  @Test fun channelMessageForTheStoredRecipientIsShown() {
    message("""{"kxb":4,"kind":"channel","recipient":"user:42","teacherId":7,"id":101,"name":"数学频道","body":"明天考试","sentAt":""}""")
    val shown = Kxb.notifications().single()
    assertEquals("kxb.message.channel.7" to 101, shown.tag to shown.id)
    val row = DeliveryReceipts.history(Kxb.app).single()
    // A push-delivered message is recorded with transport "jpush" and state "submitted".
    assertEquals("jpush" to "submitted", row["transport"] to row["state"])
  }

  @Test fun wrongRecipientShowsNothing() {
    // The id does not match.
    message("""{"kxb":4,"kind":"channel","recipient":"user:41","teacherId":7,"id":101,"name":"n","body":"b"}""")
    // The role does not match.
    message("""{"kxb":4,"kind":"channel","recipient":"admin:42","teacherId":7,"id":102,"name":"n","body":"b"}""")
    // Version 3 is refused even for the right recipient.
    message("""{"kxb":3,"kind":"channel","recipient":"user:42","teacherId":7,"id":103,"name":"n","body":"b"}""")
    assertTrue(Kxb.notifications().isEmpty())
  }

  @Test fun verificationAndChannelNotice() {
    val expires = System.currentTimeMillis() + 60_000
    message("""{"kxb":4,"kind":"verification","recipient":"user:42","noticeId":"${"ab".repeat(32)}","expiresAt":$expires}""")
    // A verification notice has a fixed tag and id, whatever its noticeId is.
    assertEquals("kxb.verification" to 9121, Kxb.notifications().single().let { it.tag to it.id })
    message("""{"kxb":4,"kind":"channel_notice","recipient":"user:42","teacherId":8,"id":202,"sentAt":""}""")
    // A channel notice is tagged by its teacher id and keeps its message id.
    assertTrue(Kxb.notifications().any { it.tag == "kxb.message.channel_notice.8" && it.id == 202 })
  }

  @Test fun pausedReceptionStopsPushAndRegistrationIsKept() {
    push(JPushMessageReceiver.EXTRA_REGISTRATION_ID, "rid-from-service")
    // The registration id given by the broadcast is the one the app reports.
    assertEquals("rid-from-service", KxbApplication.currentRegistrationId(Kxb.app))
    ReceptionState.pause(Kxb.app)
    assertTrue(cn.jpush.android.api.JPushInterface.isPushStopped(Kxb.app))
    // Opening the app by the user resumes push.
    ReceptionState.onUserOpen(Kxb.app)
    assertEquals(false, cn.jpush.android.api.JPushInterface.isPushStopped(Kxb.app))
  }
}
