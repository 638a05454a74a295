/*
 * Sets up the app process on launch. It resets TeacherNotifier's foreground state, registers a
 * tracker for MainActivity visibility, and runs a one-time migration of notification storage. It
 * then creates the notification channels and starts the JPush SDK, stopping push again if
 * reception is paused. The migration runs before NotificationChannels.ensureAll, so obsolete
 * channels are deleted before the current ones are created. The companion caches the registration
 * ID in volatile fields. ResumedTracker counts started MainActivity instances and reports
 * foreground or background to TeacherNotifier.
 */
package com.velrovio.app

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import cn.jpush.android.api.JPushInterface

class KxbApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        try {
            // This runs before ResumedTracker is registered, so the first MainActivity start acts
            // on freshly reset notifier state. Any exception is swallowed so startup continues.
            TeacherNotifier.resetResumedForNewProcess()
        } catch (_: Exception) {}
        registerActivityLifecycleCallbacks(ResumedTracker)
        // 存储版本未升级时清旧的通知存储（版本号检测，只清一次）：
        //  - FlutterSharedPreferences 里的 admin_notify_v1（改为按账号存）及旧声音/震动/免打扰 key
        //  - 旧通知渠道
        //  - kxb_notif 里的 merged_msgs* / native_group_v1 消息缓冲
        upgradeNotificationStorage()
        // 创建全部通知渠道
        NotificationChannels.ensureAll(this)
        // 初始化极光推送
        initJiguangPush()
        // 接收已暂停时停止极光推送
        if (ReceptionState.isPaused(this)) {
            try { JPushInterface.stopPush(this) } catch (_: Exception) {}
        }
    }

    /**
     * 存储版本低于 127 时清旧的通知存储：
     * - Flutter SP 里的 admin_notify_v1（admin 账号下迁到按账号隔离的 key）
     * - Flutter SP 里旧的声音 / 震动 / 免打扰 key
     * - 旧通知渠道（阿里云 / 极光旧版）
     * - AppData kxb_notif SP 里的旧消息缓冲
     * 用版本号（kxb_notif: storage_version）跟踪，确保只清一次。
     */
    private fun upgradeNotificationStorage() {
        val notif = getSharedPreferences("kxb_notif", Context.MODE_PRIVATE)
        // A fresh install reads the default 0 and runs the migration once. After storage_version
        // is written as 127, every later launch returns here.
        if (notif.getInt("storage_version", 0) >= 127) return
        // Flutter SharedPreferences：admin_notify_v1（旧全局 → 按账号 key 下接住）+ 旧声音/震动/免打扰 key 清掉
        val f = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        // A missing or null account becomes an empty string, which fails the "admin:" check, so
        // nothing is copied.
        val acct = f.getString("flutter.notificationAccount", "") ?: ""
        val edF = f.edit()
        if (acct.startsWith("admin:")) {
            // The text after the first colon becomes the key suffix. For example, account
            // "admin:42" copies the old value to flutter.admin_notify_42. The value is read before
            // the removals below are queued on the same editor.
            f.getString("flutter.admin_notify_v1", null)?.let { v ->
                edF.putString("flutter.admin_notify_" + acct.substringAfter(':'), v)
            }
        }
        for (k in listOf("admin_notify_v1", "soundEnabled", "vibrateEnabled",
                "nightDndEnabled", "nightDndStart", "nightDndEnd")) {
            edF.remove("flutter.$k")
        }
        // commit writes synchronously, so the copy and removals are on disk before startup goes
        // on.
        edF.commit()
        // 删除旧通知渠道（阿里云 / 极光旧版）
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only from API 26, so older versions get an empty list
            // and the loop does nothing.
            val obsolete = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                listOf(
                    "kxb_aliyun_push",
                    "kxb_jiguang_push_v4_quiet", "kxb_jiguang_push", "kxb_jiguang_push_v2",
                    "kxb_jiguang_push_v3", "kxb_jiguang_push_v3_quiet")
            } else emptyList()
            for (id in obsolete) {
                // Each channel is checked before it is deleted. If this block throws, the version
                // is still written below, and channel cleanup is not tried again.
                if (nm.getNotificationChannel(id) != null) nm.deleteNotificationChannel(id)
            }
        } catch (_: Exception) {}
        // 清 kxb_notif 里的旧消息缓冲，并记下存储版本
        notif.edit()
            .remove("merged_msgs_v3").remove("merged_msgs_v2").remove("merged_msgs")
            .remove("merged_msgs_v1").remove("native_group_v1")
            .putInt("storage_version", 127).commit()
    }

    /** 初始化极光推送 SDK。失败只记日志，不阻塞 app 启动。 */
    private fun initJiguangPush() {
        try {
            JPushInterface.setDebugMode(false)  // 关闭调试日志
            JPushInterface.init(this)
            val rid = JPushInterface.getRegistrationID(this)
            // The ID can be blank right after init. registered then stays false, and
            // currentRegistrationId can fill it in later.
            if (rid.isNullOrBlank()) {
                Log.i(TAG, "jiguang init called; registrationId pending")
            } else {
                lastRegistrationId = rid
                registered = true
                Log.i(TAG, "jiguang init ok registrationIdLen=${rid.length}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "jiguang push init error: ${e.message}", e)
        }
    }

    companion object {
        private const val TAG = "KxbJiguangPush"
        /**
         * Both fields are written from init and from currentRegistrationId. They are volatile so a
         * read from any thread sees the latest write.
         */
        @Volatile var registered: Boolean = false
        @Volatile var lastRegistrationId: String = ""  // 最近一次拿到的 ID

        /** 查 registrationId：有缓存值时直接返回，否则向极光 SDK 查询，
         *  查到非空值时缓存下来；查不到或出错返回空串。 */
        fun currentRegistrationId(app: Application? = null): String {
            // A cached non-empty value is returned without querying the SDK. With no cache and no
            // app argument, the result is "".
            if (lastRegistrationId.isNotEmpty()) return lastRegistrationId
            val ctx = app ?: return ""
            return try {
                val rid = JPushInterface.getRegistrationID(ctx)
                if (!rid.isNullOrEmpty()) {
                    lastRegistrationId = rid
                    registered = true
                }
                // A null or empty ID is not cached, so the next call queries the SDK again.
                rid ?: ""
            } catch (_: Exception) { "" }
        }
    }

    /**
     * 统计已 start 的 MainActivity 数量，把前后台状态告诉 TeacherNotifier：
     * 每次 start 标记前台，计数回到 0 时标记后台。
     */
    private object ResumedTracker : ActivityLifecycleCallbacks {
        /**
         * This is changed only in lifecycle callbacks, which Android delivers on the main thread.
         */
        private var startedCount = 0

        override fun onActivityStarted(activity: Activity) {
            // Activities other than MainActivity never change the count.
            if (activity !is MainActivity) return
            // MainActivity 可见：标记 app 前台
            startedCount++
            TeacherNotifier.setAppResumed(activity.applicationContext, true)
        }

        override fun onActivityStopped(activity: Activity) {
            if (activity !is MainActivity) return
            // The floor keeps a stop without a matching start from making the count negative. For
            // example, a stop at count 0 leaves 0 and still reports background.
            startedCount = (startedCount - 1).coerceAtLeast(0)
            if (startedCount == 0) {
                // 计数归零：标记 app 后台
                TeacherNotifier.setAppResumed(activity.applicationContext, false)
            }
        }

        /**
         * The remaining callbacks are no-ops; only start and stop affect state.
         */
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
