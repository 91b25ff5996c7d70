/*
 * Fills the lower half of the view with a sine-edged path, clips it to a circle and draws a border
 * circle on top. Setting shift or calling setBorder redraws. shift offsets the phase, so 0 and 1
 * draw the same picture.
 */
package com.ixravo.module_decibel.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/** A half-filled circle whose wave surface moves with [shift] (0..1 = one wavelength). */
class WaveView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var shift = 0f
        set(value) {
            field = value
            invalidate()
        }
    private val wavePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x660090FF }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val wave = Path()
    private val circle = Path()

    fun setBorder(width: Int, color: Int) {
        borderPaint.strokeWidth = width.toFloat()
        borderPaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Half the stroke width is taken off so the border, whose stroke is centred on the circle,
        // stays inside the view.
        val r = min(cx, cy) - borderPaint.strokeWidth / 2
        wave.reset()
        wave.moveTo(0f, height.toFloat())
        for (x in 0..width step 4) {
            // The amplitude is r/8 around the centre line, one wavelength spans the full width,
            // and points are 4 px apart.
            wave.lineTo(x.toFloat(), cy + r / 8 * sin(2 * PI * (x.toFloat() / width + shift)).toFloat())
        }
        wave.lineTo(width.toFloat(), height.toFloat())
        circle.reset()
        circle.addCircle(cx, cy, r, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(circle)
        canvas.drawPath(wave, wavePaint)
        canvas.restore()
        canvas.drawCircle(cx, cy, r, borderPaint)
    }
}
