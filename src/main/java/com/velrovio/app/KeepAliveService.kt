/*
 * Runs a foreground service that shows a silent ongoing notification while the reception switch in
 * ReceptionState is on. It forwards screen-on, unlock and default-network-available events to the
 * Flutter side through MainActivity.sendSystemEvent, holding a short partial wake lock while it
 * does. The companion's start and stop clear or set explicitStop, and onDestroy and onTaskRemoved
 * read that flag to decide whether Watchdog schedules a restart. onStartCommand sets running,
 * which lets republishQuiet re-post the same notification ID, and onDestroy clears it. Each start
 * re-checks the switch, moves the service to the foreground, may call BackgroundEngine.ensure and
 * schedules the next watchdog round.
 */
package com.velrovio.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

/**
 * 后台接收总开关对应的前台服务。
 *
 * 做三件事：
 *  1) 前台服务 + 常驻通知；
 *  2) 监听亮屏、解锁、默认网络恢复，通知 Flutter 侧；
 *  3) 非显式 stop 的销毁/任务移除时交给 [Watchdog] 重新拉起。显式 stop（总开关 OFF）不重启。
 */
class KeepAliveService : Service() {

    companion object {
        /**
         * startForeground and republishQuiet both use this ID, so a quiet republish replaces the
         * foreground notification instead of adding a second one.
         */
        const val NOTIF_ID = 9001
        const val ACTION_WATCHDOG = "com.velrovio.app.action.KEEPALIVE_WATCHDOG"
        const val ACTION_RESTART = "com.velrovio.app.action.KEEPALIVE_RESTART"

        const val CHANNEL_ID = "kxb_keepalive_v2"
        private const val WATCHDOG_MS = 3 * 60 * 1000L
        /** 系统事件/网络恢复时的短唤醒时长。 */
        private const val WAKELOCK_MS = 8_000L

        /**
         * Volatile so that writes from onStartCommand and onDestroy are visible to companion
         * callers on other threads.
         */
        @Volatile
        var running: Boolean = false

        /** 调用 [stop] 后置位，抑制 onDestroy / onTaskRemoved 的看门狗重启。 */
        @Volatile
        private var explicitStop: Boolean = false

        /**
         * Clears explicitStop before starting, so a later unexpected destroy can again lead to a
         * watchdog restart. On API 26+ startForegroundService requires the service to call
         * startForeground soon after; onStartCommand either does that or stops itself.
         */
        fun start(ctx: Context) {
            // 总开关 OFF：不起服务。
            if (!ReceptionState.isEnabled(ctx)) return
            explicitStop = false
            val i = Intent(ctx, KeepAliveService::class.java)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(i)
            } else {
                ctx.startService(i)
            }
        }

        /**
         * Order matters: explicitStop is set before stopService so that onDestroy sees it and
         * skips Watchdog.schedule. Watchdog.cancel is also called before the stop.
         */
        fun stop(ctx: Context) {
            explicitStop = true
            Watchdog.cancel(ctx)
            ctx.stopService(Intent(ctx, KeepAliveService::class.java))
        }

        /**
         * 服务运行中（running）时静默刷新一次保活通知；不会启动服务。
         */
        fun republishQuiet(ctx: Context) {
            // Does nothing unless onStartCommand has set running. Any exception while posting is
            // swallowed, so callers never fail on a refresh.
            if (!running) return
            try {
                val app = ctx.applicationContext
                val nm = app.getSystemService(NotificationManager::class.java)
                ensureChannel(nm, app)
                nm.notify(NOTIF_ID, buildKeepAliveNotification(app))
            } catch (_: Exception) {}
        }

        private fun ensureChannel(nm: NotificationManager, ctx: Context) {
            // 保活通知渠道由 NotificationChannels 统一创建。
            NotificationChannels.ensureKeepAlive(ctx)
        }

        /**
         * 保活前台服务通知：静默、常驻、锁屏隐藏。
         */
        fun buildKeepAliveNotification(ctx: Context): Notification {
            // Falls back to an explicit MainActivity intent when the package has no launch intent.
            // SINGLE_TOP with NEW_TASK lets a tap reuse the top instance and start from a
            // non-activity context.
            val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
                ?: Intent(ctx, MainActivity::class.java)
            launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            // Request code 0 with FLAG_UPDATE_CURRENT makes every build update the same
            // PendingIntent. FLAG_IMMUTABLE is required for PendingIntents on API 31+.
            val contentIntent = PendingIntent.getActivity(
                ctx, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            return NotificationCompat.Builder(ctx, CHANNEL_ID)
                // 沿用 app 已有的单色小图标（ic_stat_xun）。
                .setSmallIcon(R.drawable.ic_stat_xun)
                .setColor(0xFF3D6F66.toInt())
                .setContentTitle("快讯报运行中")
                .setContentText("正在保持连接，及时接收频道消息")
                .setOngoing(true)
                .setSilent(true)                       // 静默，不响不震
                .setGroup("kxb.background.connection")
                .setPriority(NotificationCompat.PRIORITY_MIN)  // 永远沉底
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)   // 锁屏隐身
                .setLocalOnly(true)                    // 不桥接到其他设备
                .setShowWhen(false)
                .setSortKey("z_keepalive")
                .setContentIntent(contentIntent)
                .build()
        }

        /** 持短时 PARTIAL WakeLock 执行 [block]，结束后释放。 */
        fun withBriefWake(ctx: Context, tag: String = "kxb:ws", block: () -> Unit) {
            // If creating or acquiring the lock throws, wl is left null and block still runs, just
            // without a wake lock.
            var wl: PowerManager.WakeLock? = null
            try {
                val pm = ctx.getSystemService(PowerManager::class.java)
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag).apply {
                    // The lock is not reference-counted, so the single release in finally frees
                    // it. The 8 s timeout releases it anyway if block runs longer than that.
                    setReferenceCounted(false)
                    acquire(WAKELOCK_MS)
                }
            } catch (_: Exception) {
                wl = null
            }
            try {
                block()
            } finally {
                try {
                    // The isHeld check covers the case where the 8 s timeout has already released
                    // the lock.
                    if (wl?.isHeld == true) wl.release()
                } catch (_: Exception) {}
            }
        }

        /** 把系统事件转发给 Flutter 侧，期间持短 WakeLock。 */
        fun pokeFlutter(ctx: Context, event: String) {
            // When the reception switch is off this returns before taking a wake lock or sending
            // any event.
            if (!ReceptionState.isEnabled(ctx)) return
            withBriefWake(ctx) {
                MainActivity.sendSystemEvent(event)
            }
        }
    }

    /**
     * This main-looper handler is used only to debounce network events, which lets onAvailable and
     * onDestroy clear every message on it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Assigned only after registration succeeds, so onDestroy unregisters only a callback that was
     * actually registered.
     */
    private var netCb: ConnectivityManager.NetworkCallback? = null

    private val screenRx = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            // 亮/熄屏与解锁时刷新通知展示。
            try {
                TeacherNotifier.refreshPresentation(c.applicationContext)
            } catch (e: Exception) {
                Log.w("KxbKeepAlive", "notification refresh: " + e.javaClass.simpleName)
            }
            // 熄屏不通知 Flutter。
            if (i.action != Intent.ACTION_SCREEN_OFF) {
                // SCREEN_ON and USER_PRESENT both reach this line and both send "screen_on", so
                // turning the screen on and then unlocking pokes Flutter twice.
                pokeFlutter(c, "screen_on")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // A failed registration is swallowed; the unregisterReceiver call in onDestroy is also
        // wrapped in try for that case.
        try {
            val f = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            // 服务销毁时退订。
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On API 33+ the receiver for these system broadcasts is registered as not
                // exported.
                registerReceiver(screenRx, f, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(screenRx, f)
            }
        } catch (_: Exception) {}
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // 连续回调时合并，延迟 800ms 只通知一次。
                main.removeCallbacksAndMessages(null)
                // Example: if onAvailable fires at 0 ms and again at 500 ms, the second call
                // removes the first post, and Flutter gets one "network" event at 1300 ms.
                main.postDelayed({ pokeFlutter(this@KeepAliveService, "network") }, 800)
            }
        }
        try {
            cm.registerDefaultNetworkCallback(cb)
            netCb = cb
        } catch (_: Exception) {}
    }

    override fun onDestroy() {
        // Cleared first, so republishQuiet stops re-posting the notification once teardown begins.
        running = false
        try { unregisterReceiver(screenRx) } catch (_: Exception) {}
        netCb?.let { cb ->
            try {
                getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(cb)
            } catch (_: Exception) {}
        }
        // Drops any pending debounced network poke so it does not run after teardown.
        main.removeCallbacksAndMessages(null)
        // 非用户主动退出时，由看门狗重新拉起。
        if (!explicitStop && ReceptionState.isEnabled(applicationContext)) {
            // Restarts only when neither stop nor the switch says to stay down. Both
            // unexpected-exit paths pass true, while onStartCommand passes false for its regular
            // round.
            Watchdog.schedule(applicationContext, true)
        }
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // 任务被移除时同样安排看门狗。
        super.onTaskRemoved(rootIntent)
        // Applies the same guard as onDestroy when the app's task is removed.
        if (!explicitStop && ReceptionState.isEnabled(applicationContext)) {
            Watchdog.schedule(applicationContext, true)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Re-checks the switch on every start, because a sticky restart can arrive after the switch
     * was turned off.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 总开关已关闭则就地自停。
        if (!ReceptionState.isEnabled(applicationContext)) {
            // stopSelf leads to onDestroy, where the isEnabled check is false and the watchdog is
            // skipped.
            stopSelf()
            return Service.START_NOT_STICKY
        }
        // 每次启动都置位，保证 republishQuiet 能刷新通知。
        running = true
        DeliveryReceipts.flush(applicationContext)
        val nm = getSystemService(NotificationManager::class.java)
        ensureChannel(nm, applicationContext)
        val notif = buildKeepAliveNotification(this)

        try {
            // API 34+ 使用 remoteMessaging 类型，API 29-33 使用 dataSync。
            // API 28/Android 9 calls the no-type overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(
                    NOTIF_ID, notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING,
                )
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    NOTIF_ID, notif,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                )
            } else {
                startForeground(NOTIF_ID, notif)
            }
        } catch (_: Exception) {
            // 前台服务启动失败则自停。
            stopSelf()
            // START_NOT_STICKY keeps the system from recreating a service that could not enter the
            // foreground. explicitStop is still false here, so onDestroy may still schedule the
            // watchdog.
            return Service.START_NOT_STICKY
        }
        // 有 token 时才拉起后台引擎。
        if (FallbackPoll.token(applicationContext) != null) {
            BackgroundEngine.ensure(applicationContext)
        }

        // 安排下一轮看门狗。
        Watchdog.schedule(applicationContext, false)
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent; this method never reads intent.
        return Service.START_STICKY
    }
}
