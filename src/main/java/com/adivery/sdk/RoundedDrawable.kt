/*
 * Draws a bitmap through a clamped BitmapShader. Each draw maps the whole bitmap onto the current
 * bounds with a FILL matrix, so the image stretches to the bounds without keeping its aspect
 * ratio, and then fills a rounded rectangle of those bounds. The intrinsic size is the bitmap
 * scaled to the display density. Alpha, color filter and corner radius changes all update the
 * paint or the field and then call invalidateSelf to redraw.
 */
package com.adivery.sdk

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Draws a bitmap scaled to the bounds, with its corners rounded by cornerRadius pixels.
 */
internal class RoundedDrawable(resources: Resources, private val bitmap: Bitmap) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }
    private val rect = RectF()
    private val density = resources.displayMetrics.densityDpi

    /**
     * Measured in pixels; 0 draws square corners.
     */
    var cornerRadius: Float = 0f
        set(value) {
            field = value
            invalidateSelf()
        }

    override fun draw(canvas: Canvas) {
        rect.set(bounds)
        // The matrix is rebuilt on each draw because the bounds can change between draws.
        paint.shader.setLocalMatrix(Matrix().apply {
            setRectToRect(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), rect, Matrix.ScaleToFit.FILL)
        })
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
    }

    /**
     * Scales from the bitmap's own density to the display's: a 100 px wide bitmap at 160 dpi
     * reports 200 on a 320 dpi display.
     */
    override fun getIntrinsicWidth(): Int = bitmap.getScaledWidth(density)

    override fun getIntrinsicHeight(): Int = bitmap.getScaledHeight(density)

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * TRANSLUCENT because the rounded corners leave transparent pixels.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
