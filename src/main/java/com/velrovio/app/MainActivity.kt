/*
 * Hosts the Flutter UI and connects it to native Android features through one method channel,
 * "kxb/system". The activity borrows a shared engine from BackgroundEngine instead of owning it.
 * It publishes the channel in a companion field so other native code can push events to Dart
 * through a main-thread handler. Each Dart call is dispatched by name to helpers for reception
 * state, notifications, keep-alive scheduling, settings pages, APK install and device checks. Exit
 * takes two calls in order: "moveTaskToBack" sets allowExitFinish, and "finishExitTask" ends the
 * task only while that flag is set and the app is not resumed.
 */
package com.velrovio.app

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import java.io.File

class MainActivity : FlutterFragmentActivity() {

  companion object {
    @Volatile var channel: MethodChannel? = null
    // 仅在 moveTaskToBack 成功后置 true，供 finishExitTask 判断是否可以结束任务
    @Volatile var allowExitFinish = false

    /**
     * Bound to the main looper because Flutter channel calls must run on the platform thread; both
     * sendSystemEvent and notifyDartOfLaunch post through it.
     */
    private val ui = Handler(Looper.getMainLooper())

    /** 通知 Dart 一个“系统事件”。 */
    fun sendSystemEvent(e: String) {
      // Posting lets callers on any thread use this, and the swallowed exception keeps a failing
      // or detached channel from crashing the main loop.
      ui.post {
        try {
          channel?.invokeMethod("systemEvent", e)
        } catch (_: Exception) {}
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Reception state and any pending notification navigation are recorded before super.onCreate
    // starts the Flutter host, so they are already stored when Dart asks for them.
    ReceptionState.onUserOpen(applicationContext)
    NotificationNavigation.receive(applicationContext, intent)
    ChannelCaptureGuard.attach(window)
    super.onCreate(savedInstanceState)
    // The post runs only after onCreate returns; if channel is still null at that moment, both
    // notifications are skipped and nothing retries them.
    notifyDartOfLaunch()
  }

  private fun notifyDartOfLaunch() {
    ui.post {
      // Separate try blocks mean a failure on the first call does not stop the second. Neither
      // call carries data, so Dart must pull the details itself, for example through
      // "takeLaunchNotification".
      try { channel?.invokeMethod("receptionResumed", null) } catch (_: Exception) {}
      try { channel?.invokeMethod("notificationOpened", null) } catch (_: Exception) {}
    }
  }

  override fun onStart() {
    super.onStart()
    // Registration here is matched by unregister calls in onStop and onDestroy, which ties the
    // watcher to the activity being visible.
    ScreenshotWatch.register(this)
    // 回到前台：清除退出放行标记。
    allowExitFinish = false
    // Each TeacherNotifier call has its own try, so one failure neither skips the others nor
    // breaks onStart. The resumed flag set here is what "isAppResumed" and "finishExitTask" read
    // back.
    try { TeacherNotifier.setAppResumed(applicationContext, true) } catch (_: Exception) {}
    try { TeacherNotifier.reconcileDismissed(applicationContext) } catch (_: Exception) {}
    try { TeacherNotifier.refreshPresentation(applicationContext) } catch (_: Exception) {}
  }

  override fun onStop() {
    ScreenshotWatch.unregister(this)
    // The flag is cleared before super.onStop, so "finishExitTask" already sees the app as not
    // resumed once the task has moved to the back.
    try { TeacherNotifier.setAppResumed(applicationContext, false) } catch (_: Exception) {}
    super.onStop()
  }

  override fun onDestroy() {
    ScreenshotWatch.unregister(this)
    ChannelCaptureGuard.detach(window)
    super.onDestroy()
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replacing the stored intent makes later reads of intent return this newest launch, not the
    // one the activity was created with.
    this.intent = intent
    ReceptionState.onUserOpen(applicationContext)
    NotificationNavigation.receive(applicationContext, intent)
    notifyDartOfLaunch()
  }

  override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
    super.cleanUpFlutterEngine(flutterEngine)
    // Because shouldDestroyEngineWithHost returns false, the engine outlives this activity; after
    // the host's own cleanup it is handed back to BackgroundEngine.
    BackgroundEngine.installBackgroundBridge(applicationContext, flutterEngine)
  }

  // MainActivity 不接管引擎生命周期，Activity 销毁时引擎保留。
  override fun shouldDestroyEngineWithHost(): Boolean = false

  /**
   * Every activity instance attaches to the engine returned by BackgroundEngine.ensure instead of
   * creating its own.
   */
  override fun provideFlutterEngine(context: Context): FlutterEngine {
    // 复用统一懒加载入口。
    return BackgroundEngine.ensure(context)
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)

    // 兜底注册 SharedPreferences 插件；失败时忽略。
    try {
      // The lookup avoids adding a second instance when the plugin is already registered on this
      // shared engine.
      if (flutterEngine.plugins.get(SharedPreferencesPlugin::class.java) == null) {
        flutterEngine.plugins.add(SharedPreferencesPlugin())
      }
    } catch (_: Exception) {}

    // Each configuration builds a fresh channel and overwrites the companion field, so
    // sendSystemEvent always targets the most recently configured messenger.
    val ch = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "kxb/system")
    channel = ch
    try { AlertSound.warmUp(applicationContext) } catch (_: Exception) {}
    // Any exception a branch does not catch itself reaches the outer catch and is returned as
    // error code "ERR". Branches that catch locally return their own value instead.
    ch.setMethodCallHandler { call, result ->
      try {
        when (call.method) {
          "armExit" -> {
            result.success(ReceptionState.armExit(applicationContext))
          }
          "resumeReception" -> {
            // 显式回到应用：恢复接收并返回当前版本。
            ReceptionState.onUserOpen(applicationContext)
            // The revision is read after onUserOpen, so Dart receives the value for the reception
            // state that was just restored.
            result.success(ReceptionState.revision(applicationContext))
          }
          "finishExit" -> {
            // The revision argument is read untyped and normalised by ReceptionState.revisionOf.
            // The reply is true whenever finishExit returns without throwing.
            ReceptionState.finishExit(
              applicationContext,
              ReceptionState.revisionOf(call.argument<Any>("revision")),
            )
            result.success(true)
          }
          "finishExitTask" -> {
            // 只有 moveTaskToBack 成功后、且应用不在前台时才结束任务；无论结果如何都清标记。
            if (allowExitFinish) {
              // Every branch clears the flag, so one successful "moveTaskToBack" allows at most
              // one finish attempt. If the user has come back (onStart also clears the flag, and
              // setAppResumed is true), the call returns false and the task stays.
              if (!TeacherNotifier.isAppResumed(applicationContext)) {
                allowExitFinish = false
                finishAndRemoveTask()
                result.success(true)
              } else {
                allowExitFinish = false
                result.success(false)
              }
            } else {
              allowExitFinish = false
              result.success(false)
            }
          }
          "openChannelSettings" -> {
            // A missing id falls back to "kxb_messages".
            val id = call.argument<String>("id") ?: "kxb_messages"
            // Per-channel settings exist only from Android O, so older systems go straight to the
            // app notification page. On O and later, a failing channel page falls back the same
            // way.
            result.success(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              val i = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, id)
              try { startActivity(i); true } catch (_: Exception) { openNotificationSettings() }
            } else openNotificationSettings())
          }
          "canInstallPackages" -> {
            // 本机是否允许安装应用。老系统无此限制，恒为 true。
            result.success(
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O, installing from this app depends on the per-app "unknown
                // sources" grant. Earlier versions always report true.
                packageManager.canRequestPackageInstalls()
              } else true,
            )
          }
          "openInstallPermissionSettings" -> {
            // 直达“允许安装未知来源应用”的开关页；打不开时退化到应用详情。
            val direct = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
              Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
            } else Intent(Settings.ACTION_SECURITY_SETTINGS)
            // || short-circuits, so app details are tried only when the direct page fails to
            // start.
            result.success(startSafe(direct) || openAppDetails())
          }
          "requestNotification" -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
              checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
              PackageManager.PERMISSION_GRANTED
            ) {
              // Request code 1001 is passed, and the reply is true at once. It means the request
              // was issued or not needed, not that the permission was granted.
              requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
            result.success(true)
          }
          "startKeepAlive" -> {
            // Failures of the service start and of the watchdog are ignored. A failure in
            // FallbackPoll.schedule goes to the outer catch and is reported as "ERR".
            try { KeepAliveService.start(this@MainActivity) } catch (_: Exception) {}
            FallbackPoll.schedule(applicationContext)
            try { Watchdog.schedule(applicationContext, false) } catch (_: Exception) {}
            result.success(true)
          }
          "stopKeepAlive" -> {
            // Only the service and the fallback poll are stopped here.
            KeepAliveService.stop(this@MainActivity)
            FallbackPoll.cancel(applicationContext)
            result.success(true)
          }
          "wsAlive" -> {
            // 记录 WS 最近一次存活时间
            FallbackPoll.lastWsAlive = System.currentTimeMillis()
            result.success(true)
          }
          "channelSound" -> {
            // As in "openChannelSettings", a missing id means "kxb_messages".
            result.success(AlertSound.channelHasSound(applicationContext, call.argument<String>("id") ?: "kxb_messages"))
          }
          "appVersion" -> {
            val pi = packageManager.getPackageInfo(packageName, 0)
            // longVersionCode exists from Android P; on older systems the int versionCode is
            // widened, so Dart always receives a Long. A null versionName is sent as "".
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
              pi.longVersionCode
            } else {
              @Suppress("DEPRECATION") pi.versionCode.toLong()
            }
            result.success(
              mapOf("versionName" to (pi.versionName ?: ""), "versionCode" to code)
            )
          }
          "deviceInfo" -> {
            result.success(
              mapOf(
                "brand" to Build.BRAND,
                "manufacturer" to Build.MANUFACTURER,
                "model" to Build.MODEL,
                "release" to Build.VERSION.RELEASE,
                "sdk" to Build.VERSION.SDK_INT
              )
            )
          }
          "vibrate" -> {
            // A missing source label is passed as "app".
            result.success(AlertSound.vibrate(applicationContext, call.argument<String>("src") ?: "app"))
          }
          "vibLog" -> {
            result.success(AlertSound.vibLogText(applicationContext))
          }
          "playAlert" -> {
            // Preview is on only when the argument is the Boolean true; null, false or the string
            // "true" all give false.
            AlertSound.play(applicationContext, call.argument<Any>("preview") == true)
            result.success(true)
          }
          "pauseReception" -> result.success(ReceptionState.pause(applicationContext))
          "isReceptionPaused" -> result.success(ReceptionState.isPaused(applicationContext))
          "isAppResumed" -> {
            result.success(TeacherNotifier.isAppResumed(applicationContext))
          }
          "notifyTeacher" -> {
            // A missing teacherId becomes 0. The avatar is stored under that id before add runs.
            val teacherId = call.argument<Int>("teacherId") ?: 0
            // 先存住头像本地路径，再添加通知
            TeacherNotifier.setAvatar(applicationContext, teacherId, call.argument<String>("avatarPath"))
            // Defaults apply when Dart omits a key, for example totalUnread -1 and messageId 0.
            // receiptTransport is narrowed to two values: "backfill" stays, and anything else,
            // including null, becomes "ws".
            result.success(
              TeacherNotifier.add(
                applicationContext,
                teacherId,
                call.argument<String>("name") ?: "频道消息",
                call.argument<String>("line") ?: "新消息",
                call.argument<Boolean>("quiet") ?: false,
                call.argument<Boolean>("vibrate") ?: true,
                call.argument<Int>("totalUnread") ?: -1,
                call.argument<Boolean>("alert") ?: true,
                call.argument<Boolean>("fromOfflinePush") ?: false,
                call.argument<Int>("messageId") ?: 0,
                call.argument<Boolean>("playSound") ?: true,
                receiptTransport = when (call.argument<String>("receiptTransport")) {
                  "backfill" -> "backfill"
                  else -> "ws"
                },
              )
            )
          }
          "setTeacherAvatar" -> {
            TeacherNotifier.setAvatar(
              applicationContext,
              call.argument<Int>("teacherId") ?: 0,
              call.argument<String>("path"),
            )
            result.success(true)
          }
          "showChannelNotice" -> {
            // Missing ids become 0 and missing strings become "", so showChannelNotice always
            // receives non-null arguments.
            result.success(
              TeacherNotifier.showChannelNotice(
                applicationContext,
                call.argument<Int>("teacherId") ?: 0,
                call.argument<Int>("id") ?: 0,
                call.argument<String>("sentAt") ?: "",
                call.argument<String>("account") ?: "",
                call.argument<Boolean>("inAppBanner") ?: false,
              )
            )
          }
          "clearTeacherNotif" -> {
            TeacherNotifier.clear(applicationContext, call.argument<Int>("teacherId") ?: 0)
            result.success(true)
          }
          "clearVerificationNotice" -> {
            VerificationNotice.clear(applicationContext)
            result.success(true)
          }
          "clearAllNotif" -> {
            // Teacher notifications, the verification notice and pending navigation are all
            // cleared, so a later "takeLaunchNotification" finds nothing left over.
            TeacherNotifier.clearAll(applicationContext)
            VerificationNotice.clear(applicationContext)
            // 连同待消费的通知跳转一并清除
            NotificationNavigation.clear(applicationContext)
            result.success(true)
          }
          "takeLaunchNotification" -> {
            result.success(NotificationNavigation.take(applicationContext))
          }
          "openNotificationSettings" -> {
            result.success(openNotificationSettings())
          }
          "openAutoStart" -> {
            result.success(openAutoStartSettings())
          }
          "openPowerPolicy" -> {
            // "verified" is always false; the reply reports only whether a page was opened.
            result.success(
              mapOf(
                "opened" to openPowerPolicy(),
                "verified" to false
              )
            )
          }
          "openOemBackground" -> {
            result.success(openOemBackgroundSettings())
          }
          "installApk" -> {
            val path = call.argument<String>("path") ?: ""
            val f = File(path)
            // Rejects anything that is not a regular file of at least 1024 bytes. For example, an
            // empty path or a zero-byte partial download returns false without launching the
            // installer.
            if (!f.isFile || f.length() < 1024) {
              result.success(false); return@setMethodCallHandler
            }
            // The authority must be "<package>.fileprovider". getUriForFile throws for files
            // outside the provider's configured paths, and that exception comes back as "ERR".
            val uri = FileProvider.getUriForFile(
              this, "$packageName.fileprovider", f
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
              setDataAndType(uri, "application/vnd.android.package-archive")
              // The read grant lets the installer open the content URI. NEW_TASK is also added by
              // startSafe.
              addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
              addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            result.success(startSafe(intent))
          }
          "notificationStatus" -> {
            result.success(NotificationSystemStatus.read(applicationContext))
          }
          "syncNotificationPreferences" -> {
            result.success(
              NotificationPreferences.sync(
                applicationContext,
                call.argument<String>("session") ?: "",
                call.argument<String>("account") ?: "",
                call.argument<List<Any?>>("settings") ?: emptyList(),
              )
            )
          }
          "jiguangGetRegistrationId" -> {
            // deviceInfo is the full status map reduced to the brand, model, osVersion and
            // appVersion keys.
            result.success(
              mapOf(
                "registrationId" to KxbApplication.currentRegistrationId(application),
                "registered" to KxbApplication.registered,
                "notificationsEnabled" to NotificationPreferences.offlineNotificationsAllowed(applicationContext),
                "settingsVersion" to NotificationPreferences.version(applicationContext),
                "receptionRevision" to ReceptionState.revision(applicationContext),
                "deviceInfo" to NotificationSystemStatus.read(applicationContext)
                  .filterKeys { it in setOf("brand", "model", "osVersion", "appVersion") },
                "receptionPaused" to ReceptionState.isPaused(applicationContext),
              )
            )
          }
          "recordNotificationEvent" -> {
            DeliveryReceipts.record(
              applicationContext,
              call.argument<Int>("id") ?: 0,
              call.argument<String>("kind") ?: "channel",
              call.argument<String>("state") ?: "received",
              call.argument<String>("transport") ?: "ws",
              call.argument<String>("error") ?: "",
            )
            result.success(true)
          }
          "notificationHistory" -> {
            result.success(DeliveryReceipts.history(applicationContext))
          }
          "humanCaptcha" -> {
            // No reply is sent here; Dart's call completes only when AliyunCaptcha.open invokes
            // the callback with its payload.
            AliyunCaptcha.open(
              this@MainActivity,
              call.argument<String>("url") ?: "",
              call.argument<Any>("dark") == true,
            ) { payload -> result.success(payload) }
          }
          "keyAttest" -> {
            // 放后台线程执行，结果回到主线程返回。
            val challenge = call.argument<String>("challenge") ?: ""
            val ctx = applicationContext
            // Attestation runs off the main thread. Catching Throwable turns even Errors into a
            // "temp" map that names the exception class, and the reply is posted back to the UI
            // thread, where channel results belong.
            Thread {
              val r = try {
                KeyAttest.run(ctx, challenge)
              } catch (t: Throwable) {
                mapOf("status" to "temp", "reason" to "异常：${t.javaClass.simpleName}")
              }
              runOnUiThread { result.success(r) }
            }.start()
          }
          "envCheck" -> {
            result.success(EnvCheck.run(applicationContext))
          }
          "showNotificationTest" -> {
            result.success(NotificationTest.show(applicationContext, call.argument<Int>("id") ?: 0))
          }
          "moveTaskToBack" -> {
            // moveTaskToBack(true) moves the whole task whether or not this is its root. Its
            // result becomes the permission that "finishExitTask" checks.
            val moved = moveTaskToBack(true)
            allowExitFinish = moved
            result.success(moved)
          }
          "openUrl" -> {
            val url = call.argument<String>("url") ?: ""
            // A malformed or empty url usually resolves to no activity, so startActivity throws
            // and the reply is false.
            val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try { startActivity(i); result.success(true) }
            catch (_: Exception) { result.success(false) }
          }
          "openAppSettings" -> {
            result.success(openAppDetails())
          }
          "apkCacheDir" -> {
            // The "updates" folder under the cache directory is created on demand, and the path is
            // returned even if mkdirs fails.
            val dir = File(cacheDir, "updates").apply { if (!exists()) mkdirs() }
            result.success(dir.absolutePath)
          }
          else -> result.notImplemented()
        }
      } catch (e: Exception) {
        // e.message may be null, in which case Dart gets an "ERR" error with no message.
        result.error("ERR", e.message, null)
      }
    }
  }

  private fun brandKey(): String {
    // Manufacturer and brand are joined and lowercased, and the first matching branch wins. For
    // example, text containing both "huawei" and "honor" maps to "huawei", and "oneplus oneplus"
    // skips the "oppo" test and maps to "oneplus".
    val m = (Build.MANUFACTURER + " " + Build.BRAND).lowercase()
    return when {
      m.contains("xiaomi") || m.contains("redmi") || m.contains("poco") || m.contains("blackshark") -> "xiaomi"
      m.contains("huawei") -> "huawei"
      m.contains("honor") -> "honor"
      m.contains("oppo") || m.contains("realme") -> "oppo"
      m.contains("oneplus") -> "oneplus"
      m.contains("vivo") || m.contains("iqoo") -> "vivo"
      m.contains("samsung") -> "samsung"
      m.contains("meizu") -> "meizu"
      else -> "other"
    }
  }

  /** 打开本 App 的通知设置页，失败时退回应用详情。 */
  private fun openNotificationSettings(): Boolean {
    val intent = Intent()
    // Below Android O there is no app-notification page, so the app details page is the first
    // target, and the fallback opens the same page again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
    } else {
      intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
      intent.data = Uri.parse("package:$packageName")
    }
    return startSafe(intent) || openAppDetails()
  }

  private fun openAppDetails(): Boolean {
    return startSafe(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
  }

  /** 只打开系统应用中已导出、可被系统解析的具体引导页。 */
  private fun startGuidePage(intent: Intent): Boolean {
    // MATCH_DEFAULT_ONLY limits matches to activities that can take an implicit start. A
    // SecurityException during the query ends the search with false.
    val exportedActivities = try {
      packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
    } catch (_: SecurityException) {
      return false
    }
    for (match in exportedActivities) {
      val activityInfo = match.activityInfo ?: continue
      // The infix and binds tighter than ==, so a match is skipped when it is not exported or when
      // neither system flag is set on its app.
      if (!activityInfo.exported || activityInfo.applicationInfo.flags and
        (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
      ) continue
      // A copy of the intent is pinned to the vetted component, so only that activity can start.
      // The first one that starts ends the search.
      if (startSafe(Intent(intent).setClassName(activityInfo.packageName, activityInfo.name))) return true
    }
    return false
  }

  private fun guideAppDetails(reason: String): Boolean {
    val opened = startGuidePage(
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
    )
    // The hint toast appears only when the details page actually opened.
    if (opened) {
      Toast.makeText(this, reason, Toast.LENGTH_LONG).show()
    }
    return opened
  }

  private fun openPowerPolicy(): Boolean {
    // The power-keeper page is tried by action first, then by explicit class, and only then by app
    // details with a hint.
    if (brandKey() == "xiaomi") {
      val miui = Intent("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY")
        .setPackage("com.miui.powerkeeper")
        .putExtra("package_name", packageName)
        .putExtra("package_label", applicationInfo.loadLabel(packageManager).toString())
      return startGuidePage(miui) ||
        startGuidePage(Intent(miui).setClassName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity")) ||
        guideAppDetails("点快讯报的“省电策略”，选择“无限制”")
    }
    val packageUri = Uri.fromParts("package", packageName, null)
    // Routes are tried in list order, and the first page that opens wins.
    for (action in NotificationGuideRoutes.appBatteryActions) {
      if (startGuidePage(Intent(action, packageUri))) return true
    }
    return guideAppDetails("点快讯报详情里的“电池”或“耗电管理”")
  }

  private fun openAutoStartSettings(): Boolean {
    // When no auto-start route is known, the method returns false at once without falling back to
    // app details.
    if (!NotificationGuideRoutes.hasAutoStartSetting()) return false
    val brand = brandKey()
    // The security page for the "meizu" key is tried first and shows its own hint.
    if (brand == "meizu" && startGuidePage(
        Intent("com.meizu.safe.security.SHOW_APPSEC")
          .setPackage("com.meizu.safe")
          .addCategory(Intent.CATEGORY_DEFAULT)
          .putExtra("packageName", packageName)
      )
    ) {
      Toast.makeText(this, "在快讯报的权限中打开“自启动”", Toast.LENGTH_LONG).show()
      return true
    }
    // Routes are ordered: the action-based route for "xiaomi" comes first, then the component
    // strings for the brand. unflattenFromString returns null for malformed strings, so those are
    // skipped.
    val routes = ArrayList<Intent>()
    if (brand == "xiaomi") {
      routes.add(
        Intent("miui.intent.action.OP_AUTO_START")
          .setPackage("com.miui.securitycenter")
          .addCategory(Intent.CATEGORY_DEFAULT)
      )
    }
    NotificationGuideRoutes.autoStartLists(brand).forEach { route ->
      ComponentName.unflattenFromString(route)?.let { routes.add(Intent().setComponent(it)) }
    }
    for (route in routes) {
      if (startGuidePage(route)) {
        // The hint depends on the brand key; keys without their own text get the generic list
        // hint.
        val reason = when (brand) {
          "huawei", "honor" -> "找到快讯报，关闭“自动管理”，再打开“允许自启动”"
          "oneplus", "oppo" -> "在列表里找到快讯报，打开它的自启动开关"
          "samsung" -> "在“自动运行应用程序”中允许快讯报"
          else -> "在列表里找到快讯报，打开它的自启动开关"
        }
        Toast.makeText(this, reason, Toast.LENGTH_LONG).show()
        return true
      }
    }
    return guideAppDetails("在快讯报详情找“自启动”，找不到可在系统设置搜索“启动管理”")
  }

  /** 打开 OEM 自家的后台/自启动管理页。 */
  private fun openOemBackgroundSettings(): Boolean {
    val brand = brandKey()
    // These candidates go through startSafe directly, not startGuidePage, so no exported or
    // system-app check applies to them.
    val candidates = ArrayList<Intent>()
    fun componentIntent(pkg: String, cls: String): Intent =
      Intent().setComponent(ComponentName(pkg, cls)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    when (brand) {
      "xiaomi" -> {
        // 优先权限编辑页
        candidates.add(componentIntent("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"))
        candidates.add(Intent("miui.intent.action.APP_PERM_EDITOR")
          .setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
          .putExtra("extra_pkgname", packageName))
      }
      "huawei", "honor" -> {
        // For "honor" the honor package is tried first and the "huawei" component second; for
        // "huawei" the same component is added twice.
        val pkg = if (brand == "honor") "com.hihonor.systemmanager" else "com.huawei.systemmanager"
        candidates.add(componentIntent(pkg, "$pkg.startupmgr.ui.StartupNormalAppListActivity")) // 自启动页
        candidates.add(componentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"))
      }
      "oppo", "oneplus" -> {
        candidates.add(componentIntent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"))
        candidates.add(componentIntent("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"))
      }
      "vivo" -> {
        candidates.add(componentIntent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"))
      }
    }
    // Candidates are tried in insertion order. If none opens, the method falls back to auto-start
    // settings and then to app details.
    for (intent in candidates) {
      if (startSafe(intent)) return true
    }
    // 找不到 OEM 专页：自启动列表 → 应用详情，至少把用户送到正确的大类
    return openAutoStartSettings() || openAppDetails()
  }

  /**
   * Adds NEW_TASK to the caller's own intent object. Any exception, such as no matching activity
   * or a denied start, is returned as false.
   */
  private fun startSafe(intent: Intent): Boolean = try {
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    startActivity(intent); true
  } catch (_: Exception) { false }
}
