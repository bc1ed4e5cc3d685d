/*
 * Draws a horizontal bar as two rectangles: a full-size background and a second rectangle whose
 * width is the progress percentage of the view's width.
 */
package com.adivery.sdk.networks.adivery

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

internal class VideoProgress : View {
  var paint: Paint = Paint()
  /**
   * Clamped to the range 0 to 100, with a redraw on every set. For example, 150 becomes 100 and
   * fills the whole width, while 25 on a 400-pixel view fills 100 pixels.
   */
  var progress: Float = 0f
    set(value) {
      field = value

      when {
        field < 0 -> field = 0f
        field > 100 -> field = 100f
      }

      invalidate()
    }

  constructor(context: Context?) : super(context)
  constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
      context,
      attrs,
      defStyleAttr
  )

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val width = width
    val height = height

    paint.color = -0x78000000
    canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    paint.color = -0x23272b
    canvas.drawRect(0f, 0f, width.toFloat() * progress / 100, height.toFloat(), paint)
  }

}
