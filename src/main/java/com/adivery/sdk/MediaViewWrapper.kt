package com.adivery.sdk

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.gms.ads.nativead.MediaContent
import com.google.android.gms.ads.nativead.MediaView

/**
 * The view under R.id.adivery_image: holds the image of the SDK's own native ads, or the media
 * view of an AdMob native ad.
 */
class MediaViewWrapper @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    fun setImage(drawable: Drawable) {
        val imageView = ImageView(context)
        imageView.setImageDrawable(drawable)
        removeAllViews()
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    internal fun createMediaView(mediaContent: MediaContent): MediaView {
        val mediaView = MediaView(context)
        mediaView.setMediaContent(mediaContent)
        removeAllViews()
        addView(mediaView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        return mediaView
    }
}
