/*
 * Checks what starting the app leaves behind: five notification channels, a storage version of 127
 * in the "kxb_notif" preferences, and a non-empty push registration id.
 */
package com.velrovio.app

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import cn.jpush.android.api.JPushInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test fun startCreatesChannelsAndInitsPush() {
    val nm = Kxb.app.getSystemService(NotificationManager::class.java)
    // Each channel id is passed as the assertion message, so a failure names the missing channel.
    for (id in listOf("kxb_messages", "kxb_messages_quiet", "kxb_keepalive_v2", "kxb_jiguang_push_v4", "kxb_staff")) {
      assertNotNull(id, nm.getNotificationChannel(id))
    }
    // The default of 0 makes a missing storage_version fail the check.
    assertEquals(127, Kxb.app.getSharedPreferences("kxb_notif", Context.MODE_PRIVATE).getInt("storage_version", 0))
    assertTrue(JPushInterface.getRegistrationID(Kxb.app).isNotEmpty())
  }

}
