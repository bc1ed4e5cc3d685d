/*
 * A transparent WebView that runs script strings. Construction locks down the settings (JavaScript
 * on; no caching, storage, zoom, extra windows or mixed content) and looks up evaluateJavascript
 * by reflection. invokeJavascript later wraps a script in a JavascriptTask that calls that method
 * on the main thread. The reflected Method lives in a companion field, so all instances share it
 * and each constructor refreshes it.
 */
package com.adivery.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import java.lang.reflect.Method

/** A transparent WebView to run JavaScript  */
internal open class JavascriptWebView
/**
 * The context is asserted non-null with !!, so passing null throws before any setup runs.
 */
@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
constructor(context: Context?) : WebView(context!!) {

    companion object {
        /**
         * Null when the lookup failed; JavascriptTask then fails on !!, and that exception is
         * caught and logged there.
         */
        private var evaluateJavascript: Method? = null
    }

    init {
        val settings = settings

        // Loading file content is allowed, but scripts from file URLs may not reach other files or
        // other origins.
        settings.allowFileAccess = true
        settings.allowFileAccessFromFileURLs = false
        settings.allowUniversalAccessFromFileURLs = false

        try {
            evaluateJavascript = WebView::class.java.getMethod(
                "evaluateJavascript",
                String::class.java,
                ValueCallback::class.java
            )
        } catch (e: NoSuchMethodException) {
            Logger.shared.wtf("Method evaluateJavascript not found.", e)
            evaluateJavascript = null
        }

        settings.setAppCacheEnabled(false)
        settings.blockNetworkImage = false
        settings.blockNetworkLoads = false
        settings.builtInZoomControls = false
        // Every load goes to the network, and with database and DOM storage off, pages keep no
        // state between loads.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.databaseEnabled = false
        settings.displayZoomControls = false
        settings.domStorageEnabled = false
        settings.setEnableSmoothTransition(false)
        settings.setGeolocationEnabled(false)
        settings.javaScriptCanOpenWindowsAutomatically = false
        settings.javaScriptEnabled = true
        settings.setLightTouchEnabled(false)
        settings.loadWithOverviewMode = false
        settings.loadsImagesAutomatically = true
        settings.textZoom = 100
        settings.mediaPlaybackRequiresUserGesture = false
        // Pages loaded over HTTPS may not pull in HTTP resources.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.setNeedInitialFocus(true)
        settings.pluginState = WebSettings.PluginState.OFF
        settings.setRenderPriority(WebSettings.RenderPriority.NORMAL)
        settings.saveFormData = false
        settings.savePassword = false
        settings.setSupportMultipleWindows(false)
        settings.setSupportZoom(false)
        settings.useWideViewPort = true

        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        // Zero leaves the initial scale to the WebView's default.
        setInitialScale(0)
        // Transparency is set on the color and then on the drawable, and setBackgroundResource(0)
        // clears any resource background, so the host view shows through.
        setBackgroundColor(Color.TRANSPARENT)
        background = ColorDrawable(Color.TRANSPARENT)
        setBackgroundResource(0)
        // The listener consumes long presses by returning true, so the default long-press handling
        // does not run.
        setOnLongClickListener { true }
        isLongClickable = false
        isHapticFeedbackEnabled = false
    }

    // WebView methods must be called on the UI thread, so the script is handed to runOnMainThread
    // instead of being evaluated directly.
    fun invokeJavascript(script: String?) {
        runOnMainThread(JavascriptTask(script, this))
    }

    inner class JavascriptTask(
        val script: String?,
        val webView: WebView
    ) : Runnable {
        override fun run() {
            // A null script is only logged, never evaluated.
            if (script != null) {
                try {
                    val message = String.format("Invoking JavaScript: %s", script)
                    Logger.shared.debug(message)
                    // A null ValueCallback discards the script's result; any exception from the
                    // call, including reflection failures, is logged instead of thrown.
                    evaluateJavascript!!.invoke(webView, script, null)
                } catch (e: Exception) {
                    Logger.shared.errorWithThrowable(
                        "Error while processing JavaScript string.", e
                    )
                }

            } else {
                Logger.shared.error("Could not process JavaScript, the string is null.")
            }
        }
    }

}
