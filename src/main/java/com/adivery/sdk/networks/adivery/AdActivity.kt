/*
 * Full-screen activity that displays one ad object, which it receives through a static field
 * rather than through the intent. launch stores the object and starts the activity on the main
 * thread. onCreate reads the object, applies the orientation recorded at launch, sets up immersive
 * mode and installs a controller: a sandboxed web screen when the media has no video, and a video
 * controller otherwise. Lifecycle and back events go to whichever controller is current, and
 * setController destroys the previous controller before showing the new one.
 */
package com.adivery.sdk.networks.adivery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.adivery.sdk.AdActivityBase
import com.adivery.sdk.AdCallbackAdapter
import com.adivery.sdk.AdObject
import com.adivery.sdk.SandboxAdScreen
import com.adivery.sdk.VideoAdController
import com.adivery.sdk.getScreenOrientation
import com.adivery.sdk.runOnMainThread

internal class AdActivity : Activity(), AdSandbox.ActivityCallbacks {
  private var controller: AdActivityBase? = null

  companion object {
    /**
     * Set by launch and read in onCreate. If it is null at that point, the activity finishes at
     * once.
     */
    internal var currentAdObject: AdObject<out AdCallbackAdapter>? = null

    @JvmStatic
    fun launch(context: Context, adObject: AdObject<out AdCallbackAdapter>?) {
      runOnMainThread {
        AdActivity.currentAdObject = adObject
        val intent = Intent(context, AdActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The orientation is captured from the launching context so the new activity can request
        // the same one. Portrait is used when the extra is missing.
        intent.putExtra("orientation", getScreenOrientation(context))
        context.startActivity(intent)
      }
    }
  }

  override fun onFinishRequested() {
    finish()
  }

  fun setController(newController: AdActivityBase) {
    if (controller != null) {
      controller?.onDestroy()
      controller = null
    }
    controller = newController
    if (controller != null)
      controller!!.showAd()
    else
      finish()
  }

  fun applyFullscreen(): View {
    val visibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      or View.SYSTEM_UI_FLAG_FULLSCREEN
      or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    window.decorView.systemUiVisibility = visibility
    return window.decorView
  }

  fun installUiVisibilityListener() {
    // Re-apply immersive mode whenever the system UI visibility changes.
    applyFullscreen().setOnSystemUiVisibilityChangeListener { applyFullscreen() }
  }

  public override fun onBackPressed() {
    controller!!.onBackPressed()
  }

  public override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val adObject = currentAdObject
    if (adObject == null) {
      finish()
      return
    }

    val orientation = intent.getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

    requestedOrientation = orientation

    val window = this.window;
    if (window != null) {
      window.requestFeature(Window.FEATURE_NO_TITLE)
      window.setBackgroundDrawable(ColorDrawable(Color.BLACK))
      window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
    installUiVisibilityListener()

    if (!adObject.media.has("video")) {
      setController(SandboxAdScreen(this, adObject))
      return
    }

    setController(object : VideoAdController(this, adObject) {
      override fun fallbackToSandbox() {
        // Switches to the sandbox screen with the shared ad object. setController destroys the
        // video controller first.
        setController(SandboxAdScreen(this@AdActivity, currentAdObject!!))
      }
    })
  }

  public override fun onDestroy() {
    super.onDestroy()
    controller?.onDestroy()
  }

  public override fun onPause() {
    super.onPause()
    controller?.onPause()
  }

  public override fun onResume() {
    super.onResume()
    // Immersive flags are reapplied on each resume, before the controller resumes.
    applyFullscreen()
    controller?.onResume()
  }
}
