package com.velrovio.app

import android.content.Context

object NotificationTest {
    /**
     * Quiet, sound and vibrate come from the stored settings so the test matches real delivery;
     * force is always set.
     */
    fun show(ctx: Context, id: Int): Boolean {
        return TeacherNotifier.add(
            ctx,
            systemId = 0,
            title = "快讯报 · 通知测试",
            body = "请手动核对通知展示和提示效果",
            quiet = NotificationPreferences.quiet(ctx),
            vibrate = NotificationPreferences.vibrate(ctx),
            force = true,
            requestedId = id,
            sound = NotificationPreferences.sound(ctx),
            source = "test",
            transport = "ws"
        )
    }
}
