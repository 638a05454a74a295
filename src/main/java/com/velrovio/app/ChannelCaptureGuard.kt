/*
 * Turns a window's FLAG_SECURE on or off when Dart asks over a method channel. An enable call is
 * answered only after a frame has been drawn with the flag set. install wires the channel, and
 * attach and detach track the current window through weak references. One pending EnableRequest
 * holds the Flutter result, a timeout and the teardown for its active observer. A newer request, a
 * reinstall or the timeout ends it with an error.
 */
package com.velrovio.app

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

object ChannelCaptureGuard {
  private val main = Handler(Looper.getMainLooper())
  private const val FLAG = WindowManager.LayoutParams.FLAG_SECURE
  private const val WINDOW_TIMEOUT_MS = 1_500L
  private var captureBlocked = false
  private var attachedWindow: WeakReference<Window>? = null
  private var confirmedWindow: WeakReference<Window>? = null
  private var pending: EnableRequest? = null

  fun install(engine: FlutterEngine) {
    // Reinstalling fails any outstanding request so its Dart caller gets an error instead of
    // waiting forever.
    pending?.let { finish(it, "Capture guard was reset") }
    captureBlocked = false
    confirmedWindow = null
    applyToWindow()
    MethodChannel(engine.dartExecutor.binaryMessenger, "kxb/mobile_capture_guard")
      .setMethodCallHandler { call, result ->
        if (call.method != "setProtected") {
          result.notImplemented()
          return@setMethodCallHandler
        }
        val enabled = call.arguments as? Boolean
        if (enabled == null) {
          result.error("argument", "Expected a boolean", null)
          return@setMethodCallHandler
        }
        pending?.let { finish(it, "Capture request was superseded") }
        captureBlocked = enabled
        // Disabling drops the confirmation, so a later enable must see a fresh protected frame.
        if (!enabled) confirmedWindow = null
        applyToWindow()
        if (enabled) {
          awaitProtectedFrame(result)
        } else {
          result.success(true)
        }
      }
  }

  fun attach(window: Window) {
    // The confirmation belongs to one window, so attaching a different window invalidates it.
    if (attachedWindow?.get() !== window) confirmedWindow = null
    attachedWindow = WeakReference(window)
    applyToWindow()
    // A request made while no window was attached starts observing the new one here.
    pending?.let { observeWindow(it, window) }
  }

  fun detach(window: Window) {
    // Ignores detach for a window that has already been replaced, so the current one stays
    // tracked.
    if (attachedWindow?.get() !== window) return
    attachedWindow = null
    confirmedWindow = null
    pending?.let(::stopObserving)
  }

  private fun applyToWindow() {
    val window = attachedWindow?.get() ?: return
    if (captureBlocked && !window.isSecure) window.addFlags(FLAG)
    if (!captureBlocked && window.isSecure) window.clearFlags(FLAG)
  }

  private val Window.isSecure: Boolean
    get() = (attributes.flags and FLAG) != 0

  private fun awaitProtectedFrame(result: MethodChannel.Result) {
    val window = attachedWindow?.get()
    // Fast path: this same window already showed a secure frame and is still attached and flagged.
    if (
      window != null &&
        confirmedWindow?.get() === window &&
        window.decorView.isAttachedToWindow &&
        window.isSecure
    ) {
      result.success(true)
      return
    }

    // lateinit lets the timeout lambda refer to the request that owns it.
    lateinit var request: EnableRequest
    request = EnableRequest(result) { finish(request, "No protected window frame was confirmed") }
    pending = request
    main.postDelayed(request.timeout, WINDOW_TIMEOUT_MS)
    window?.let { observeWindow(request, it) }
  }

  private fun observeWindow(request: EnableRequest, window: Window) {
    stopObserving(request)
    val view = window.decorView
    // Until the decor view is attached there are no frames to watch, so this waits for attachment
    // and then calls itself again.
    if (!view.isAttachedToWindow) {
      val listener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
          if (pending === request && attachedWindow?.get() === window) observeWindow(request, window)
        }
        override fun onViewDetachedFromWindow(v: View) = Unit
      }
      view.addOnAttachStateChangeListener(listener)
      request.stopObserving = { view.removeOnAttachStateChangeListener(listener) }
      return
    }
    val viewTree = view.viewTreeObserver
    val confirm = Runnable {
      // Rechecks everything because the request, window or flag may have changed between the frame
      // and this runnable.
      if (
        pending === request &&
          captureBlocked &&
          attachedWindow?.get() === window &&
          view.isAttachedToWindow &&
          window.isSecure
      ) {
        confirmedWindow = WeakReference(window)
        finish(request)
      }
    }
    // On API 29 and up with hardware acceleration, confirmation follows a frame commit. Otherwise
    // it waits for the next draw plus one animation frame.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && view.isHardwareAccelerated) {
      val commit = Runnable { main.post(confirm) }
      viewTree.registerFrameCommitCallback(commit)
      request.stopObserving = {
        if (viewTree.isAlive) viewTree.unregisterFrameCommitCallback(commit)
        main.removeCallbacks(confirm)
      }
    } else {
      val listener = ViewTreeObserver.OnDrawListener { view.postOnAnimation(confirm) }
      viewTree.addOnDrawListener(listener)
      request.stopObserving = {
        if (viewTree.isAlive) viewTree.removeOnDrawListener(listener)
        view.removeCallbacks(confirm)
      }
    }
    // Forces a redraw so a callback fires even when nothing else invalidates the view.
    view.postInvalidateOnAnimation()
  }

  private fun stopObserving(request: EnableRequest) {
    request.stopObserving?.invoke()
    request.stopObserving = null
  }

  private fun finish(request: EnableRequest, error: String? = null) {
    // A request that is already finished or superseded is ignored, so the timeout and the confirm
    // runnable reply at most once.
    if (pending !== request) return
    pending = null
    main.removeCallbacks(request.timeout)
    stopObserving(request)
    if (error == null) {
      request.result.success(true)
    } else {
      request.result.error("capture_guard", error, null)
    }
  }

  /**
   * Holds one enable call's reply channel, its timeout runnable and the closure that removes
   * whichever observer is active.
   */
  private class EnableRequest(
    val result: MethodChannel.Result,
    action: () -> Unit,
  ) {
    val timeout = Runnable { action() }
    var stopObserving: (() -> Unit)? = null
  }
}
