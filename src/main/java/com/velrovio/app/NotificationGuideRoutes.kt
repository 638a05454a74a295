/*
 * Holds device data for sending users to system settings that keep the app running. It gives a
 * guess at whether the device has a vendor auto-start screen, two generic battery-settings
 * actions, and per-brand auto-start activity components. Nothing here launches anything, and each
 * component is a package/activity string.
 */
package com.velrovio.app

import android.os.Build

object NotificationGuideRoutes {

    /** 原生 Pixel / AOSP 系统视为没有 OEM 自启动设置。 */
    fun hasAutoStartSetting(
        brand: String = Build.BRAND,
        model: String = Build.MODEL,
        fingerprint: String = Build.FINGERPRINT,
    ): Boolean {
        val fp = fingerprint.lowercase()
        // Brand and model are compared ignoring case, and the fingerprint is lowercased first. A
        // match needs both the brand and a fingerprint prefix. For example, brand "android" with
        // fingerprint "android/sdk_x" counts as stock and gives false, while any unmatched brand,
        // including unknown ones, gives true.
        val stockPixel = brand.equals("google", true) && fp.startsWith("google/") &&
                (model.startsWith("Pixel", true) || fp.startsWith("google/sdk_gphone"))
        val stockAosp = brand.equals("android", true) &&
                (fp.startsWith("android/aosp_") || fp.startsWith("android/sdk"))
        return !stockPixel && !stockAosp
    }

    /** 应用电池设置的通用入口。 */
    val appBatteryActions = listOf(
        "android.settings.VIEW_ADVANCED_POWER_USAGE_DETAIL",
        "android.settings.APP_BATTERY_SETTINGS",
    )

    /**
     * The brand is matched exactly, so it must already be lowercase, and an unknown brand gets an
     * empty list. In the first branch one brand gets two entries of its own ahead of the three
     * shared ones, for 5 in total, and the other brand gets only the 3.
     */
    fun autoStartLists(brand: String): List<String> = when (brand) {
        "huawei", "honor" -> buildList {
            if (brand == "honor") {
                add("com.hihonor.systemmanager/.startupmgr.ui.StartupNormalAppListActivity")
                add("com.hihonor.systemmanager/.appcontrol.activity.StartupAppControlActivity")
            }
            add("com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity")
            add("com.huawei.systemmanager/.appcontrol.activity.StartupAppControlActivity")
            add("com.huawei.systemmanager/.optimize.bootstart.BootStartActivity")
        }
        "xiaomi" -> listOf(
            "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity",
        )
        "oppo", "vivo", "oneplus" -> when (brand) {
            "oppo", "oneplus" -> listOf(
                "com.oplus.safecenter/.startupapp.StartupAppListActivity",
                "com.coloros.safecenter/.startupapp.StartupAppListActivity",
                "com.coloros.safecenter/.permission.startup.StartupAppListActivity",
                "com.oppo.safe/.permission.startup.StartupAppListActivity",
            )
            else -> listOf(
                "com.vivo.permissionmanager/.activity.BgStartUpManagerActivity",
                "com.iqoo.secure/.ui.phoneoptimize.BgStartUpManager",
            )
        }
        "samsung" -> listOf(
            "com.samsung.android.sm_cn/com.samsung.android.sm.ui.ram.AutoRunActivity",
            "com.samsung.android.sm/com.samsung.android.sm.ui.ram.AutoRunActivity",
        )
        else -> emptyList()
    }
}
