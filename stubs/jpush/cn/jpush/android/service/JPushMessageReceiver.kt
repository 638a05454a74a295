// Stand-in for the JPush Android SDK: playing the push service is sending ACTION to the receiver that
// the manifest declares, with the message JSON or a registration id in the extras.
package cn.jpush.android.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushInterface

abstract class JPushMessageReceiver : BroadcastReceiver() {
  companion object {
    const val ACTION = "cn.jpush.android.intent.RECEIVE_MESSAGE"
    const val EXTRA_MESSAGE = "message"
    const val EXTRA_REGISTRATION_ID = "registrationId"
  }

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != ACTION) return
    intent.getStringExtra(EXTRA_REGISTRATION_ID)?.let { onRegister(context, it) }
    // A stopped push delivers no message.
    val message = intent.getStringExtra(EXTRA_MESSAGE) ?: return
    if (!JPushInterface.isPushStopped(context)) onMessage(context, CustomMessage(message))
  }

  open fun onRegister(context: Context?, registrationId: String?) {}

  open fun onMessage(context: Context?, customMessage: CustomMessage?) {}
}
