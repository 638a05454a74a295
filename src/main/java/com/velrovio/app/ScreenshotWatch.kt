/*
 * install attaches the stream handler and holds the sink of the current Dart listener, while
 * register and unregister attach and detach capture detection per Activity. On API 34 and above,
 * the nested object keeps at most one Activity and its callback, so registering a new Activity
 * detaches the previous one first. Each capture emits a map with a source tag and the wall-clock
 * time in milliseconds, and is dropped while no listener is subscribed.
 */
package com.velrovio.app

import android.app.Activity
import android.os.Build
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel

/**
 * Forwards screenshot detections to Dart over the `kxb/screenshot` event channel.
 *
 * Only API 34+ detects screenshots, through `Activity.ScreenCaptureCallback` bound to one
 * Activity at a time; other API levels do nothing.
 */
object ScreenshotWatch {
    private var sink: EventChannel.EventSink? = null

    fun install(engine: FlutterEngine) {
        // Drops a sink left from an earlier install, so no capture reaches it before the new
        // channel is listened to.
        sink = null
        EventChannel(engine.dartExecutor.binaryMessenger, "kxb/screenshot").setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                sink = events
            }
            override fun onCancel(arguments: Any?) {
                sink = null
            }
        })
    }

    fun register(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        try {
            Android14.register(activity) {
                sink?.success(mapOf("source" to "android_screencapture", "capturedAtMs" to System.currentTimeMillis()))
            }
        } catch (e: Exception) {
            // A failed registration leaves screenshots unreported.
        }
    }

    fun unregister(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        Android14.unregister(activity)
    }

    @androidx.annotation.RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private object Android14 {
        private var bound: Activity? = null
        private var callback: Activity.ScreenCaptureCallback? = null

        fun register(activity: Activity, emit: () -> Unit) {
            if (bound === activity) return
            bound?.let(::unregister)
            val listener = Activity.ScreenCaptureCallback {
                // A callback for an Activity that is no longer bound is ignored.
                if (bound === activity) {
                    try { emit() } catch (e: Exception) {}
                }
            }
            // Fields are set only after registration returns, so if it throws, nothing is bound
            // and the old Activity stays detached.
            activity.registerScreenCaptureCallback(activity.mainExecutor, listener)
            callback = listener
            bound = activity
        }

        fun unregister(activity: Activity) {
            if (bound !== activity) return
            val listener = callback ?: return
            // Fields are cleared before the platform call, so a failing unregister still leaves
            // nothing bound.
            bound = null
            callback = null
            try { activity.unregisterScreenCaptureCallback(listener) } catch (e: Exception) {}
        }
    }
}
