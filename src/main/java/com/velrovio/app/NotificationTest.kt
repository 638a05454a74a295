package com.velrovio.app

import android.content.Context

object NotificationTest {
    /**
     * Quiet, sound and vibrate come from the stored settings so the test matches real delivery;
     * alert is always set.
     */
    fun show(ctx: Context, id: Int): Boolean {
        return TeacherNotifier.add(
            ctx,
            teacherId = 0,
            name = "快讯报 · 通知测试",
            line = "请手动核对通知展示和提示效果",
            quiet = NotificationPreferences.quiet(ctx),
            vibrate = NotificationPreferences.vibrate(ctx),
            alert = true,
            messageId = id,
            playSound = NotificationPreferences.sound(ctx),
            kind = "test",
            receiptTransport = "ws"
        )
    }
}
