/*
 * Web view that runs an ad's HTML bundle and bridges it to native code. The constructor adds the
 * app name to the ad config, maps an optional icon stream to a fixed URL that the asset loader
 * serves, installs the web clients, exposes AdSandboxInterface to page scripts as "Environment",
 * and loads the bundle. Page scripts report initialization, rewards, clicks, shows and closes
 * through that interface, which forwards them to the ad's callback and asks the host activity to
 * finish. onViewShown reaches the page only after both page initialization and the view tracker
 * have fired, in either order.
 */
package com.adivery.sdk.networks.adivery

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.adivery.sdk.AdCallbackAdapter
import com.adivery.sdk.AdNotifier
import com.adivery.sdk.AdObject
import com.adivery.sdk.AppIconResponder
import com.adivery.sdk.EventTracker
import com.adivery.sdk.InterstitialAdListener
import com.adivery.sdk.Logger
import com.adivery.sdk.RewardedCallbackBase
import com.adivery.sdk.SimpleAdCallback
import com.adivery.sdk.JavascriptWebView
import com.adivery.sdk.ViewTracker
import com.adivery.sdk.launchUrl
import com.adivery.sdk.openFirstLandingUrl
import java.io.File
import java.io.InputStream
import org.json.JSONException

@SuppressLint("ViewConstructor")
internal class AdSandbox @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface") constructor(
  context: Context,
  private val adObject: AdObject<*>,
  private val activityCallbacks: ActivityCallbacks?,
  appName: String?,
  stream: InputStream?
) : JavascriptWebView(context), ViewTracker.ViewTrackingListener {
  private val callback: AdNotifier?
  private val eventManager: EventTracker
  /**
   * These two flags can be set in either order. The page's onViewShown is invoked only when both
   * are true.
   */
  private var adInitialized: Boolean = false
  private var viewShown: Boolean = false
  private val appIconUrl = "https://cdn.ads.example/media/app.jpg"
  private lateinit var sandboxInterface: AdSandboxInterface
  var assetLoader = AppIconResponder()


  private var isCloseCalled = false
  /**
   * Set by the page before it closes. onAdClosed passes this value to a rewarded callback.
   */
  private var adRewarded = false

  interface ActivityCallbacks {
    fun onFinishRequested()
  }

  /**
   * Builds a sandbox with no activity callbacks, app name or icon stream, so close and crash
   * handling never finish an activity.
   */
  constructor(
    context: Context,
    adObject: AdObject<*>
  ) : this(context, adObject, null, null, null)

  init {
    // Typed here: K2 crashes when a star-projected callback type reaches the smart casts below.
    this.callback = adObject.callback as AdNotifier?
    this.eventManager = EventTracker()
    // A JSON failure while adding the app name is ignored, and the config is left without it.
    if (appName != null && appName.isNotEmpty()) {
      try {
        this.adObject.config.put("app_name", appName)
      } catch (ignored: JSONException) {
      }

    }

    if (stream != null) {
      setAppIconRes(stream)
    }

    this.webChromeClient = SandboxChromeClient()
    this.webViewClient = object : WebViewClient() {
      override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
      }

      override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        Logger.info("Failed to load Url in WebView: $description, Url: $failingUrl")
      }

      @TargetApi(Build.VERSION_CODES.M)
      override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        val errorCode = error.errorCode
        val description = error.description.toString()
        val url = request.url.toString()
        onReceivedError(view, errorCode, description, url)
      }

      override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // Below API 26, false is returned, which leaves the crash to the system's default
        // handling.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          return false
        }

        super.onRenderProcessGone(view, detail)
        Logger.error("webView crash ${detail?.didCrash() ?: false}")

        // A crash in a view that has no parent is only logged, and returning true still reports it
        // as handled.
        if (view == null || view.parent !is ViewGroup) {
          return true
        }

        if (callback != null) {
          callback.onAdShowFailed("Internal error")
        }

        (view.parent as ViewGroup).removeView(view)
        // After its render process is gone, a web view cannot be reused. It is detached and
        // destroyed before the host is asked to finish.
        view.destroy()

        activityCallbacks?.onFinishRequested()

        return true
      }

      @TargetApi(Build.VERSION_CODES.LOLLIPOP)
      override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        // Requests the asset loader can answer, such as the app icon URL, are served locally. All
        // others fall through to the default handling.
        return assetLoader.interceptRequest(request.url) ?: super.shouldInterceptRequest(view, request)
      }

      override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        return assetLoader.buildResponse(url) ?: super.shouldInterceptRequest(view, url)
      }
    }

    sandboxInterface = AdSandboxInterface()
    this.addJavascriptInterface(sandboxInterface, "Environment")

    // Loading happens last so the clients and the Environment interface are in place before any
    // page script runs.
    this.loadUrl(adObject.bundle)
  }

  internal inner class AdSandboxInterface {
    @JavascriptInterface
    fun getConfig(): String {
      return adObject.config.toString()
    }

    @JavascriptInterface
    fun getMedia(): String {
      return adObject.media.toString()
    }

    @JavascriptInterface
    fun openLandingUrl() {
      adObject.launcher.launch(context)
    }

    @JavascriptInterface
    fun launchAndroidIntent(configString: String) {
      openFirstLandingUrl(context, configString)
    }

    /**
     * Bridge methods are called on a WebView background thread, not the main thread, so these
     * flags are written off the main thread.
     */
    @JavascriptInterface
    fun onAdInitialized() {
      adInitialized = true
      if (viewShown) {
        onViewShown()
      }
    }

    @JavascriptInterface
    fun onAdRewarded() {
      adRewarded = true
    }

    @JavascriptInterface
    fun onAdClosed() {
      isCloseCalled = true

      // Only the first matching type is handled. A null callback, or one of another type, only
      // records the close. The elvis return takes effect only when there are no activity
      // callbacks.
      when (callback) {
        is InterstitialAdListener -> {
          callback.onAdClosed()
          this@AdSandbox.activityCallbacks?.onFinishRequested() ?: return
        }

        is RewardedCallbackBase -> {
          // Passes whether the page reported a reward before closing. The value is false if
          // onAdRewarded never ran.
          callback.onRewardEarned(adRewarded)
          this@AdSandbox.activityCallbacks?.onFinishRequested() ?: return
        }

        is SimpleAdCallback -> {
          callback.onAdCompleted()
          this@AdSandbox.activityCallbacks?.onFinishRequested() ?: return
        }
      }
    }

    @JavascriptInterface
    fun onAdClicked() {
      if (callback != null) {
        callback.onAdClicked()
      }
    }

    @JavascriptInterface
    fun onAdShown() {
      if (callback is AdCallbackAdapter) {
        callback.onAdShown()
      }
    }

    @JavascriptInterface
    fun callTrackers(urls: Array<String?>) {
      for (url in urls) {
        // Each URL is tracked in array order, and every entry must be non-null.
        this@AdSandbox.eventManager.track(url!!)
      }
    }

    @JavascriptInterface
    fun openUrl(url: String?) {
      launchUrl(context, url)
    }
  }

  internal class SandboxChromeClient : WebChromeClient() {

    override fun getDefaultVideoPoster(): Bitmap {
      // A blank 1x1 bitmap stands in for the default poster shown before a video plays.
      return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String) {
      var file: File? = null
      try {
        file = File(sourceID)
        file.name
      } catch (e: Exception) {
        Logger.errorWithThrowable("Could not handle sourceId", e)
      }

    }

    override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
      if ((message != null) && message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
        Logger.error(message.lineNumber().toString()+": "+(message.message()))
      }
      return super.onConsoleMessage(message)
    }
  }

  fun invokeJavascriptMethod(className: String, methodName:String) {
    // For example, className Sandbox and methodName onBackPressed produce
    // javascript:window.Sandbox.onBackPressed();
    val command = "javascript:window.$className.$methodName();"
    invokeJavascript(command)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (!viewShown) {
      // This is skipped once viewShown is true, so reattaching a view that has already been shown
      // does not start tracking again.
      ViewTracker.instance.startTracking(this, 1000, 0.9f, this)
    }
  }

  fun onBackPressed() {
    invokeJavascriptMethod("Sandbox", "onBackPressed")
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    ViewTracker.instance.stopTracking(this)
  }

  override fun onViewShown() {
    viewShown = true
    if (adInitialized) {
      invokeJavascriptMethod("Sandbox", "onViewShown")
    }
  }

  override fun onViewTrackingFinished() {
    ViewTracker.instance.stopTracking(this)
  }

  fun setAppIconRes(inputStream: InputStream) {
    try {
      // The page learns the icon URL from media, and the asset loader answers that same URL from
      // the stream. A JSON failure only skips the media entry.
      adObject.media.put("app_icon", appIconUrl)
    } catch (e: JSONException) {
      Logger.debug("AdSandbox: failed to send app_icon to web-view")
    }

    assetLoader.setIconStream(appIconUrl, inputStream)
  }
}
