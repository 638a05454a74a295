/*
 * Creates or reuses one headless Flutter engine and connects the "kxb/system" method channel, so
 * Dart code can call native notification, reception, keep-alive and device-info helpers. ensure
 * first checks FlutterEngineCache. On a miss it builds an engine, caches it, installs the capture
 * guard, the screenshot watch and the bridge, and only then starts Dart. Every incoming call is
 * dispatched by method name. Unknown names get notImplemented, and any thrown Exception is turned
 * into a "background_bridge" error.
 */
package com.velrovio.app

import android.app.Application
import android.content.Context
import android.os.Build
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel

// 后台 FlutterEngine 入口：无界面运行 Dart 程序，并挂载系统能力与通知通道。
object BackgroundEngine {
    /**
     * Cache key for the shared engine. Any caller of ensure gets whatever engine is stored under
     * it.
     */
    private const val KEY = "kxb_messages_engine"

    /**
     * Synchronized on the object, so two concurrent callers cannot both miss the cache and build
     * two engines.
     */
    @Synchronized
    fun ensure(ctx: Context): FlutterEngine {
        // A cache hit returns at once and skips all installation steps, so they run once per
        // cached engine.
        FlutterEngineCache.getInstance().get(KEY)?.let { return it }
        val app = ctx.applicationContext
        // The engine is built on the application context, not on the caller's context.
        val engine = FlutterEngine(app)
        // 先缓存引擎，再执行 Dart 入口。
        FlutterEngineCache.getInstance().put(KEY, engine)
        // Dart 渲染前安装截屏防护与截屏监听。
        ChannelCaptureGuard.install(engine)
        ScreenshotWatch.install(engine)
        // The bridge is installed before the entrypoint runs, so Dart's earliest calls on
        // "kxb/system" already find a handler.
        installBackgroundBridge(app, engine)
        // createDefault runs the Dart program's default entrypoint.
        engine.dartExecutor.executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault())
        return engine
    }

    /**
     * This method is public and can bridge any engine, not only the one made in ensure.
     */
    fun installBackgroundBridge(ctx: Context, engine: FlutterEngine) {
        val app = ctx.applicationContext
        val channel = MethodChannel(engine.dartExecutor.binaryMessenger, "kxb/system")
        // The shared MainActivity.channel is overwritten each time, so the most recently bridged
        // engine's channel wins.
        MainActivity.channel = channel
        channel.setMethodCallHandler { call, result ->
            // 兜底：任何 native 侧异常转为 Flutter error。
            try { when (call.method) {
                "appVersion" -> {
                    val pi = app.packageManager.getPackageInfo(app.packageName, 0)
                    // On API 28+ the long version code is used. Older APIs widen the int
                    // versionCode, so Dart always receives a Long. For example, versionCode 42
                    // becomes 42L.
                    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
                    result.success(mapOf("versionName" to pi.versionName, "versionCode" to code))
                }
                "wsAlive" -> {
                    // Stores the current time in milliseconds as the last websocket heartbeat seen
                    // by FallbackPoll.
                    FallbackPoll.lastWsAlive = System.currentTimeMillis()
                    result.success(true)
                }
                "notifyTeacher" -> {
                    // A missing teacherId becomes 0. setAvatar runs before add, even when
                    // avatarPath is null.
                    val tid = call.argument<Int>("teacherId") ?: 0
                    TeacherNotifier.setAvatar(app, tid, call.argument<String>("avatarPath"))
                    // Only "backfill" passes through as the receipt transport. Any other value or
                    // an absent one becomes "ws", so "push" turns into "ws". alert and playSound
                    // default to true, and totalUnread defaults to -1.
                    result.success(
                        TeacherNotifier.add(app,
                            tid,
                            call.argument<String>("name") ?: "频道消息",
                            call.argument<String>("line") ?: "新消息",
                            call.argument<Boolean>("quiet") ?: false,
                            call.argument<Boolean>("vibrate") ?: false,
                            call.argument<Int>("totalUnread") ?: -1,
                            call.argument<Boolean>("alert") ?: true,
                            call.argument<Boolean>("fromOfflinePush") ?: false,
                            call.argument<Int>("messageId") ?: 0,
                            call.argument<Boolean>("playSound") ?: true,
                            receiptTransport = call.argument<String>("receiptTransport")
                                ?.takeIf { it == "backfill" }
                                ?: "ws"))
                }
                "showNotificationTest" ->
                    result.success(NotificationTest.show(
                        app, call.argument<Int>("id") ?: 0))
                "showChannelNotice" ->
                    result.success(TeacherNotifier.showChannelNotice(
                        app,
                        call.argument<Int>("teacherId") ?: 0,
                        call.argument<Int>("id") ?: 0,
                        call.argument<String>("sentAt") ?: "",
                        call.argument<String>("account") ?: "",
                        call.argument<Boolean>("inAppBanner") ?: false))
                "clearTeacherNotif" -> {
                    // A missing teacherId becomes 0, so 0 is what gets cleared.
                    TeacherNotifier.clear(app, call.argument<Int>("teacherId") ?: 0)
                    result.success(true)
                }
                "takeLaunchNotification" ->
                    result.success(NotificationNavigation.take(app))
                "clearAllNotif" -> {
                    TeacherNotifier.clearAll(app)
                    // Clearing all notifications also drops any stored launch-navigation target.
                    NotificationNavigation.clear(app)
                    result.success(true)
                }
                "isReceptionPaused" -> result.success(ReceptionState.isPaused(app))
                "pauseReception" -> result.success(ReceptionState.pause(app))
                "resumeReception" -> {
                    // onUserOpen runs first, so the returned revision reflects the resumed state.
                    ReceptionState.onUserOpen(app)
                    result.success(ReceptionState.revision(app))
                }
                "armExit" -> result.success(ReceptionState.armExit(app))
                "finishExit" -> {
                    // The untyped revision argument is normalised by revisionOf before finishExit
                    // uses it.
                    ReceptionState.finishExit(app,
                        ReceptionState.revisionOf(call.argument("revision")))
                    result.success(true)
                }
                "playAlert" -> {
                    AlertSound.play(app, call.argument<Boolean>("preview") ?: false)
                    result.success(true)
                }
                "vibrate" ->
                    result.success(AlertSound.vibrate(app, call.argument<String>("src") ?: "background"))
                "channelSound" ->
                    result.success(AlertSound.channelHasSound(app, call.argument<String>("id") ?: ""))
                "isAppResumed" -> result.success(TeacherNotifier.isAppResumed(app))
                "startKeepAlive" -> {
                    // 单飞：已运行即跳过。
                    if (!KeepAliveService.running) KeepAliveService.start(app)
                    // Fallback polling is scheduled on every call, even when the service was
                    // already running.
                    FallbackPoll.schedule(app)
                    result.success(true)
                }
                "stopKeepAlive" -> {
                    // Stopping is unconditional and also cancels the fallback poll.
                    KeepAliveService.stop(app)
                    FallbackPoll.cancel(app)
                    result.success(true)
                }
                "jiguangGetRegistrationId" -> {
                    // 同步当前注册与系统状态；设备信息只保留最小字段。
                    val regId = KxbApplication.currentRegistrationId(app as Application)
                    val notifications = NotificationPreferences.offlineNotificationsAllowed(app)
                    val version = NotificationPreferences.version(app)
                    val revision = ReceptionState.revision(app)
                    val systemStatus = NotificationSystemStatus.read(app)
                    // Only brand, model, osVersion and appVersion are kept. Keys that the status
                    // map lacks are simply absent.
                    val minimalSystemInfo = systemStatus
                        .filterKeys { it in setOf("brand", "model", "osVersion", "appVersion") }
                    val receptionPaused = ReceptionState.isPaused(app)
                    result.success(mapOf(
                        "registrationId" to regId,
                        "registered" to KxbApplication.registered,
                        "notificationsEnabled" to notifications,
                        "settingsVersion" to version,
                        "receptionRevision" to revision,
                        "deviceInfo" to minimalSystemInfo,
                        "receptionPaused" to receptionPaused,
                    ))
                }
                "syncNotificationPreferences" -> {
                    // Missing arguments become an empty string or an empty list through orEmpty
                    // before the sync.
                    val session = call.argument<String>("session").orEmpty()
                    val account = call.argument<String>("account").orEmpty()
                    val settings = call.argument<List<Map<String, Any?>>>("settings").orEmpty()
                    result.success(NotificationPreferences.sync(app, session, account, settings))
                }
                "notificationStatus" ->
                    result.success(NotificationSystemStatus.read(app))
                "recordNotificationEvent" -> {
                    // Missing fields fall back to channel, received, ws and an empty error.
                    DeliveryReceipts.record(app,
                        call.argument<Int>("id") ?: 0,
                        call.argument<String>("kind") ?: "channel",
                        call.argument<String>("state") ?: "received",
                        call.argument<String>("transport") ?: "ws",
                        call.argument<String>("error") ?: "")
                    result.success(true)
                }
                "notificationHistory" ->
                    result.success(DeliveryReceipts.history(app))
                "deviceInfo" -> result.success(mapOf(
                    "brand" to Build.BRAND,
                    "model" to Build.MODEL,
                    "sdk" to Build.VERSION.SDK_INT
                ))
                else -> result.notImplemented()
            } } catch (e: Exception) {
                // e.message can be null, and it is passed as is.
                result.error("background_bridge", e.message, null)
            }
        }
    }
}
