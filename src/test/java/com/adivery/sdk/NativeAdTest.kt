/*
 * Loads the demo-native placement and binds it into an app subclass of AdiveryNativeView built
 * from plain views. It then checks the bound content, the click, and that the ad is counted as
 * shown only once. The listener records click and shown in order. The click is confirmed by both
 * the started activity and the track request; the impression is confirmed by the harness after the
 * looper has been driven forward.
 */
package com.adivery.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A native ad is loaded, bound into the app's view, clicked, and counted as shown once. */
@RunWith(RobolectricTestRunner::class)
class NativeAdTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Subclassed the way an app would; it adds nothing of its own.
     */
    class AppNativeView(context: Context) : AdiveryNativeView(context)

    @Test
    fun nativeAdIsBoundClickedAndShownOnce() {
        Harness.configured()
        val events = mutableListOf<String>()
        var loaded: AdiveryNativeAd? = null
        Adivery.getInstance().loadInterstitial(app, "demo-native", object : FullscreenAdListener() {
            override fun onAdLoaded(ad: Ad2) { loaded = ad as AdiveryNativeAd }
            override fun onAdClicked() { events += "clicked" }
            override fun onAdShown() { events += "shown" }
        }, 1, false)
        assertTrue(Harness.await { loaded != null })
        val ad = loaded!!
        assertEquals(listOf("Stand-in native ad", "Demo advertiser", "Open"), listOf(ad.headline, ad.advertiser, ad.callToAction))
        assertNotNull(ad.icon)
        assertEquals("Related stand-in ad", ad.relatedAds!!.single().headline)

        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val activity = controller.get()
        val view = AppNativeView(activity)
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        view.headlineView = TextView(activity).also { column.addView(it) }
        view.descriptionView = TextView(activity).also { column.addView(it) }
        view.advertiserView = TextView(activity).also { column.addView(it) }
        view.callToActionView = Button(activity).also { column.addView(it) }
        view.iconView = ImageView(activity).also { column.addView(it) }
        // The media wrapper is found by id rather than through a property, so it must carry
        // adivery_image.
        column.addView(MediaViewWrapper(activity).apply { id = R.id.adivery_image })
        view.wrapperView = column
        view.addView(column)
        activity.setContentView(view)
        // Focus is given before the ad is set, so the bound view sits in a focused window when
        // tracking starts.
        controller.windowFocusChanged(true)
        view.nativeAd = ad
        view.refresh()

        assertEquals("Stand-in native ad", view.headlineView!!.text)
        assertEquals(View.VISIBLE, view.descriptionView!!.visibility)
        assertNotNull(view.iconView!!.drawable)
        // One child means the ad's media was placed into the wrapper.
        assertEquals(1, view.findViewById<MediaViewWrapper>(R.id.adivery_image).childCount)

        view.callToActionView!!.performClick()
        // The tap opens this placement's landing url.
        assertTrue(shadowOf(app).nextStartedActivity.dataString!!.endsWith("landing/demo-native"))
        assertTrue(Harness.await { "/track/demo-native/click" in Harness.received() })
        // ViewTracker polls with delayed posts: the paused looper's clock is moved on with real time.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
        assertTrue(Harness.await { "/track/demo-native/impression" in Harness.received() })
        assertEquals(listOf("clicked", "shown"), events)
        // Exactly one impression request, even though the tracker kept polling for about two
        // seconds.
        assertEquals(1, Harness.received().count { it == "/track/demo-native/impression" })
    }
}
