// Stand-in for the JPush Android SDK: no push service is reached. A device's registration id and the
// stopped flag are kept in this stand-in's own preferences.
package cn.jpush.android.api

import android.content.Context
import java.util.UUID

object JPushInterface {
  private const val PREFS = "jpush_stand_in"

  @Volatile var debugMode = false
    private set

  private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun setDebugMode(debug: Boolean) { debugMode = debug }

  /** Gives this device a registration id the first time. */
  fun init(ctx: Context) {
    val p = prefs(ctx)
    if (p.getString("registrationId", "").isNullOrEmpty()) {
      p.edit().putString("registrationId", UUID.randomUUID().toString().replace("-", "").take(19)).commit()
    }
  }

  /** "" before init. */
  fun getRegistrationID(ctx: Context): String = prefs(ctx).getString("registrationId", "") ?: ""

  fun stopPush(ctx: Context) { prefs(ctx).edit().putBoolean("stopped", true).commit() }

  fun resumePush(ctx: Context) { prefs(ctx).edit().putBoolean("stopped", false).commit() }

  fun isPushStopped(ctx: Context): Boolean = prefs(ctx).getBoolean("stopped", false)
}
