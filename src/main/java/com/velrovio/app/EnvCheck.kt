/*
 * Runs a set of device checks and returns one flat map describing the environment. The checks
 * cover Build fields, known emulator files, ABIs, system properties, /proc/cpuinfo, installed
 * packages, su binaries and the app's data directory path. `run` drives every check in a fixed
 * order, appending short tags to a shared reasons list and raising the emulator and root flags.
 * Sensor, SIM and battery snapshots are then added to the map as raw data without affecting either
 * flag. Every helper catches Throwable and returns an empty value, so a failing probe only drops
 * its own data.
 */
package com.velrovio.app

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.Build
import android.telephony.TelephonyManager
import java.io.File

/**
 * 受控环境检测：识别模拟器 / Root / 改机工具 / 钩子框架 / 隐藏 Root 工具 / 克隆空间。
 */
object EnvCheck {

    // 模拟器特征文件
    private val EMU_FILES = listOf(
        // Goldfish / 原生 SDK / 通用
        "/dev/qemu_pipe", "/dev/socket/qemud", "/dev/goldfish_pipe",
        "/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace",
        "/system/bin/qemu-props", "/system/bin/qemud",
        // 夜神 Nox
        "/system/bin/nox-prop", "/system/bin/nox-vbox-sf", "/system/lib/libnoxd.so",
        "/system/lib/libnoxspeedup.so",
        // 雷电 LDPlayer / 逍遥 Microvirt / Genymotion
        "/system/bin/ldinit", "/system/bin/ldmountsf", "/system/lib/libldutils.so",
        "/system/bin/microvirtd", "/system/bin/microvirt-prop", "/system/lib/libmicrovirt.so",
        "/system/bin/androVM-prop", "/system/bin/genybaseband",
        // VirtualBox
        "/dev/vboxguest", "/dev/vboxuser", "/system/lib/vboxguest.ko",
        // BlueStacks
        "/data/.bluestacks.prop", "/system/bin/bstfolder", "/system/xbin/bstk",
        "/sys/module/bstsensor", "/sys/module/bstpgaipc",
        // 网易 MuMu
        "/system/bin/nemuVM-prop", "/system/lib/libnemuVMprop.so", "/system/bin/mumu-prop",
        // 天天模拟器
        "/system/bin/ttVM-prop", "/system/lib/libttvm.so",
        // 海马 Droid4X
        "/system/lib/libdroid4x.so", "/system/bin/droid4x-prop"
    )

    // 模拟器 App / 配套服务
    val EMU_PKGS = listOf(
        // 夜神 Nox
        "com.bignox.app", "com.bignox.appcenter", "com.vphone.launcher",
        "com.bignox.google.installer",
        // 雷电 LDPlayer
        "com.ldmnq.launcher3", "com.android.ld.appstore", "com.ld.appstore", "com.ldmnq.vm",
        // 逍遥 Microvirt
        "com.microvirt.launcher", "com.microvirt.market", "com.microvirt.guide",
        "com.microvirt.tools", "com.microvirt.installer",
        // BlueStacks
        "com.bluestacks.home", "com.bluestacks.appmart", "com.bluestacks.settings",
        "com.bluestacks.bstfolder", "com.bluestacks.filemanager",
        // 网易 MuMu
        "com.mumu.launcher", "com.mumu.store", "com.netease.mumu.cloner", "com.mumu.audio",
        // 腾讯
        "com.tencent.aow.launcher", "com.tencent.syzs.helper",
        // Genymotion
        "com.genymotion.superuser", "com.genymotion.systempatcher", "com.genymotion.genyd",
        // 海马玩
        "me.haima.androidassist", "com.haimawan.push",
        // 天天模拟器
        "com.tiantian.ime", "com.kaopu001.tiantianserver",
    )

    // 改机工具包
    val CHANGER_PKGS = listOf(
        "com.soft.apk008v", "com.soft.apk008Tool", "com.igaiji.privacy", "com.yztc.studio.plugin",
    )

    // 钩子 / 注入框架（Xposed / LSPosed / EdXposed / VirtualXposed / Substrate）
    val HOOK_PKGS = listOf(
        "de.robv.android.xposed.installer",      // Xposed Installer
        "org.lsposed.manager", "org.meowcat.edxposed.manager",  // LSPosed / EdXposed
        "io.va.exposed", "me.weishu.exp",        // VirtualXposed
        "com.saurik.substrate",                  // Cydia Substrate
        "top.canyie.dreamland.manager",          // Dreamland
        "com.topjohnwu.lsposed", "org.lsposed.lspatch",
        "com.android.virtual.xposed",            // 虚拟/克隆 App 框架
    )

    // 隐藏 Root 痕迹工具 —— 装在设备上说明可能在隐藏 root
    val HIDE_ROOT_PKGS = listOf(
        "com.tsng.hidemyapplist",                // Hide My Applist
        "io.github.huskydg.magisk",              // Magisk 分支
        "io.github.vvb2060.magisk",
        "me.bmax.apatch", "com.rifsxd.ksunext", // APatch / KernelSU
        "com.devadvance.rootcloak2", "com.amphoras.hidemyroot",
    )

    // Root 管理 App
    private val ROOT_PKGS = listOf("com.topjohnwu.magisk", "eu.chainfire.supersu",
        "com.koushikdutta.superuser", "com.noshufou.android.su", "me.weishu.kernelsu")

    /**
     * Each key is read through prop(); only the two qemu keys affect the emulator flag, and the
     * rest are only reported in the "props" map.
     */
    private val PROPS = listOf(
        "ro.kernel.qemu", "ro.boot.qemu", "ro.hardware", "ro.product.cpu.abi",
        "ro.boot.hardware", "init.svc.qemud", "ro.bootmode", "ro.secure", "ro.debuggable"
    )

    /**
     * Calls the hidden SystemProperties.get(String) by reflection, so a missing class, a denied
     * call or a null result all come back as "".
     */
    private fun prop(k: String): String = try {
        (Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java).invoke(null, k) as? String) ?: ""
    } catch (_: Throwable) { "" }

    /**
     * getPackageInfo throws when the package is absent, so an exception means "not installed"; the
     * filter keeps the input list's order.
     */
    private fun installed(pm: PackageManager, pkgs: List<String>): List<String> =
        pkgs.filter { try { pm.getPackageInfo(it, 0); true } catch (_: Throwable) { false } }

    /** cpuinfo 指纹 —— 检测 GenuineIntel/AuthenticAMD 厂商串及 hypervisor 标志，最多读取 16000 字符。 */
    private fun cpuInfo(): String = try {
        // The checks below test only for the presence of each marker, so the result is "" or a
        // comma-joined subset such as "GenuineIntel,hypervisor".
        val f = File("/proc/cpuinfo")
        // An unreadable file yields "", so nothing is yielded and the function returns "". The
        // text is lowercased so that the lowercase literals below match any casing.
        val txt = if (f.canRead()) f.readText().take(16000).lowercase() else ""
        sequence {
            if (txt.contains("genuineintel")) yield("GenuineIntel")
            if (txt.contains("authenticamd")) yield("AuthenticAMD")
            // MULTILINE lets ^ match at each line start, so a line like "flags : fpu vme ...
            // hypervisor" matches, and \b keeps words that only contain "hypervisor" from
            // matching.
            if (Regex("(^|\\s)flags\\s*:.*\\bhypervisor\\b", RegexOption.MULTILINE).containsMatchIn(txt)) yield("hypervisor")
        }.joinToString(",")
    } catch (_: Throwable) { "" }

    /** 传感器总数 + 常见类型计数 —— 模拟器/虚机传感器通常极少或为 0。 */
    private fun sensors(ctx: Context): Map<String, Int> {
        // A failed or null system-service cast throws inside the try, and the whole map then falls
        // back to empty rather than partial counts.
        return try {
            val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // Each value is the number of sensors of that type, so a device with no gyroscope
            // reports 0. "total" counts every sensor, not just the five listed.
            mapOf(
                "accelerometer" to sm.getSensorList(Sensor.TYPE_ACCELEROMETER).size,
                "gyroscope" to sm.getSensorList(Sensor.TYPE_GYROSCOPE).size,
                "light" to sm.getSensorList(Sensor.TYPE_LIGHT).size,
                "magnetic" to sm.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size,
                "proximity" to sm.getSensorList(Sensor.TYPE_PROXIMITY).size,
                "total" to sm.getSensorList(Sensor.TYPE_ALL).size,
            )
        } catch (_: Throwable) { emptyMap() }
    }

    /** SIM/通信状态 —— 模拟器/虚机常 hasTelephony=false、simState!=READY、phoneType 异常。 */
    private fun sim(ctx: Context): Map<String, Any?> {
        return try {
            val hasTel = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
            // The safe cast leaves tm null when the service is missing, so "state" and "phoneType"
            // become -1 instead of throwing.
            val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            mapOf(
                "hasTelephony" to hasTel,
                "state" to (tm?.simState ?: -1),
                "phoneType" to (tm?.phoneType ?: -1),
            )
        } catch (_: Throwable) { emptyMap() }
    }

    /** 电池快照（present / level / plugged / 温度 / 电压 / 技术）；取不到广播时返回空表。 */
    private fun battery(ctx: Context): Map<String, Any?> {
        return try {
            // A null receiver returns the last sticky battery broadcast without registering
            // anything. If none exists, the function returns emptyMap from inside the try.
            val i = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return emptyMap()
            // Missing extras fall back to defaults: "present" defaults to true, the numeric fields
            // to -1 and "technology" to "".
            mapOf(
                "present" to i.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true),
                "level" to i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1),
                "plugged" to i.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1),
                "temperature" to i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1),
                "voltage" to i.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1),
                "technology" to (i.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY) ?: ""),
            )
        } catch (_: Throwable) { emptyMap() }
    }

    /**
     * The emulator checks must run before the root checks, because the test-keys check reads
     * isEmu. Sensor, SIM, battery and the changer, hook and hide-root lookups run only while the
     * result map is built.
     */
    fun run(ctx: Context): Map<String, Any?> {
        // Tags are appended in check order and joined with commas, giving for example
        // "fingerprint,model,abi:x86". Each check adds at most one tag.
        val reasons = mutableListOf<String>()
        val pm = ctx.packageManager

        // 1) Build 特征
        val fp = (Build.FINGERPRINT ?: "").lowercase()
        // Build fields may be null on some builds, so each one defaults to "" and is lowercased
        // before matching the lowercase literals below.
        val model = (Build.MODEL ?: "").lowercase()
        val hw = (Build.HARDWARE ?: "").lowercase()
        val prod = (Build.PRODUCT ?: "").lowercase()
        val brand = (Build.BRAND ?: "").lowercase()
        val manu = (Build.MANUFACTURER ?: "").lowercase()
        var isEmu = false
        if (fp.startsWith("generic") || fp.contains("emulator") || fp.contains("vbox")) { reasons += "fingerprint"; isEmu = true }
        if (model.contains("emulator") || model.contains("android sdk built for") || model.contains("sdk_gphone")) { reasons += "model"; isEmu = true }
        // Unlike the substring tests around it, "nox" must equal the whole hardware value.
        if (hw.contains("goldfish") || hw.contains("ranchu") || hw.contains("vbox86") || hw == "nox" || hw.contains("ttvm")) { reasons += "hardware"; isEmu = true }
        if (prod.contains("sdk_gphone") || prod.contains("vbox86p") || prod == "nox" || prod.contains("emulator") || prod.contains("simulator")) { reasons += "product"; isEmu = true }
        // Both branches add the same "brand" tag. The generic branch requires both BRAND and
        // DEVICE to start with "generic".
        if (manu.contains("genymotion")) { reasons += "brand"; isEmu = true }
        else if (brand.startsWith("generic") && (Build.DEVICE ?: "").lowercase().startsWith("generic")) { reasons += "brand"; isEmu = true }

        // 2) 模拟器文件
        val emuFiles = EMU_FILES.filter { try { File(it).exists() } catch (_: Throwable) { false } }
        // The reason names only the first matching file's base name; the full list is reported as
        // "emuFiles".
        if (emuFiles.isNotEmpty()) { reasons += "file:" + emuFiles.first().substringAfterLast('/'); isEmu = true }

        // 3) ABI / props
        val abis = (Build.SUPPORTED_ABIS ?: emptyArray()).toList()
        // startsWith covers both "x86" and "x86_64".
        if (abis.any { it.startsWith("x86") }) { reasons += "abi:x86"; isEmu = true }
        val props = HashMap<String, String>()
        // Empty values are skipped, so a key absent from the map means the property was empty or
        // unreadable. Kept values are cut to 80 characters.
        for (k in PROPS) { val v = prop(k); if (v.isNotEmpty()) props[k] = v.take(80) }
        // Only the exact value "1" counts; "0" or any other value leaves the flag unchanged.
        if (props["ro.kernel.qemu"] == "1" || props["ro.boot.qemu"] == "1") { reasons += "qemu"; isEmu = true }

        // 3.5) CPU 指纹（cpuinfo）
        val cpu = cpuInfo()
        // Any non-empty cpuInfo result sets the flag, so a lone "GenuineIntel" marker is enough
        // and gives the tag "cpu:GenuineIntel".
        if (cpu.isNotEmpty()) { reasons += "cpu:$cpu"; isEmu = true }

        // 4) 模拟器 App
        val emuPkgs = installed(pm, EMU_PKGS)
        // Only the first installed emulator package goes into the reason; "emuPkgs" carries all of
        // them.
        if (emuPkgs.isNotEmpty()) { reasons += "emupkg:" + emuPkgs.first(); isEmu = true }

        // 5) Root 痕迹（test-keys 仅在非模拟器时计入）
        var isRoot = false
        // Because isEmu is already final here, a test-keys build that matched any emulator check
        // earlier is not marked rooted by this check.
        if ((Build.TAGS ?: "").contains("test-keys") && !isEmu) { reasons += "test-keys"; isRoot = true }
        for (p in listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/app/Superuser.apk", "/data/adb/magisk", "/sbin/.magisk")) {
            // The loop stops at the first existing path, so only one "su:" tag is added even when
            // several exist.
            if (File(p).exists()) { reasons += "su:$p"; isRoot = true; break }
        }
        // This list is reused as "rootPkgs" in the result, so it is queried only once.
        val rootPkgs = installed(pm, ROOT_PKGS)
        if (rootPkgs.isNotEmpty()) { reasons += "pkg:" + rootPkgs.first(); isRoot = true }

        // 6) 克隆空间：dataDir 不是标准的 /data/data 或 /data/user(_de)/N 路径
        val dataDir = ctx.applicationInfo?.dataDir ?: ""
        // A null applicationInfo or an empty dataDir counts as not a clone.
        val isClone = if (dataDir.isNotEmpty())
            // The package name is escaped because its dots would otherwise match any character.
            // For this app, "/data/user/0/com.velrovio.app" and "/data/data/com.velrovio.app/" match. Any
            // other layout counts as a clone space.
            !Regex("^/data/(data|user/\\d+|user_de/\\d+)/${Regex.escape(ctx.packageName)}/?$").matches(dataDir)
        else false

        // Unlike the checks above, these values keep their original case. Null fields become "",
        // and "sdk" stays an Int.
        val build = mapOf(
            "brand" to (Build.BRAND ?: ""), "manufacturer" to (Build.MANUFACTURER ?: ""),
            "model" to (Build.MODEL ?: ""), "device" to (Build.DEVICE ?: ""),
            "product" to (Build.PRODUCT ?: ""), "hardware" to (Build.HARDWARE ?: ""),
            "board" to (Build.BOARD ?: ""), "bootloader" to (Build.BOOTLOADER ?: ""),
            "fingerprint" to (Build.FINGERPRINT ?: ""), "id" to (Build.ID ?: ""),
            "display" to (Build.DISPLAY ?: ""), "tags" to (Build.TAGS ?: ""),
            "release" to (Build.VERSION.RELEASE ?: ""), "sdk" to Build.VERSION.SDK_INT
        )

        // The changer, hook and hide-root package lists are only reported and never set the
        // emulator or root flags. "sandbox" holds the clone result, and "dataDir" is cut to 120
        // characters.
        return mapOf(
            "v" to 2,
            "emulator" to isEmu,
            "root" to isRoot,
            "reasons" to reasons.joinToString(","),
            "model" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "build" to build, "abis" to abis, "cpu" to cpu, "props" to props,
            "sensors" to sensors(ctx), "sim" to sim(ctx), "battery" to battery(ctx),
            "emuFiles" to emuFiles.map { it.substringAfterLast('/') },
            "emuPkgs" to emuPkgs,
            "changerPkgs" to installed(pm, CHANGER_PKGS),
            "hookPkgs" to installed(pm, HOOK_PKGS),
            "hideRootPkgs" to installed(pm, HIDE_ROOT_PKGS),
            "rootPkgs" to rootPkgs,
            "sandbox" to isClone,
            "dataDir" to dataDir.take(120)
        )
    }
}
