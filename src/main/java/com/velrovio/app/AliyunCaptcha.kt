package com.velrovio.app

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 人机验证页：在 Activity 上用 WebView 对话框打开服务端的验证页，页面通过 JS 接口交回凭证。
 * 验证脚本由页面自己加载，这里只负责展示和收取结果。
 */
object AliyunCaptcha {
    /** The name the page calls: `KxbCaptcha.proof(payload)`. */
    const val JS_NAME = "KxbCaptcha"

    /**
     * [done] is answered exactly once: the proof, or null when the url is not the verification
     * page, the dialog is closed, the page is left, or the proof is refused.
     */
    fun open(activity: Activity, url: String, dark: Boolean, done: (String?) -> Unit) {
        if (!CaptchaInputPolicy.isPage(url)) {
            done(null)
            return
        }
        val answered = AtomicBoolean(false)
        val dialog = Dialog(activity)
        fun answer(payload: String?) {
            if (answered.compareAndSet(false, true)) done(payload)
            if (dialog.isShowing) dialog.dismiss()
        }
        val web = WebView(activity)
        web.settings.javaScriptEnabled = true
        web.setBackgroundColor(if (dark) Color.BLACK else Color.WHITE)
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // 离开验证页即视为放弃。
                if (CaptchaInputPolicy.samePage(request.url.toString(), url)) return false
                answer(null)
                return true
            }
        }
        web.addJavascriptInterface(object {
            @JavascriptInterface
            fun proof(payload: String?) {
                // JS 线程回调，回到主线程再核对当前页面。
                activity.runOnUiThread {
                    val accepted = payload != null &&
                        CaptchaInputPolicy.samePage(web.url ?: "", url) &&
                        CaptchaInputPolicy.isProof(payload)
                    answer(if (accepted) payload else null)
                }
            }
        }, JS_NAME)
        dialog.setContentView(web)
        dialog.setOnDismissListener { answer(null) }
        dialog.show()
        web.loadUrl(url)
    }
}
