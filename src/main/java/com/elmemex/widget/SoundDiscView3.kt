/*
 * setDegree clamps the value to 0..120 and redraws. onDraw draws a 240° grey arc starting at 150°,
 * then a needle at 150° plus 2° per unit, so 0 and 120 land on the arc's two ends.
 */
package com.elmemex.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Decibel dial: an arc for 0..120 dB and a needle at the current value. */
class SoundDiscView3(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var db = 0
        private set
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 10f; style = Paint.Style.STROKE }

    fun setDegree(degree: Int) {
        db = degree.coerceIn(0, 120)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val r = min(width, height) / 2f - 10
        val cx = width / 2f
        val cy = height / 2f
        paint.color = Color.LTGRAY
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, 150f, 240f, false, paint)
        paint.color = Color.rgb(30, 136, 229)
        // Example: db 60 gives 270°, straight up, because canvas angles turn clockwise from the
        // positive x axis with y pointing down.
        val angle = Math.toRadians(150.0 + db * 2)
        canvas.drawLine(cx, cy, cx + r * cos(angle).toFloat(), cy + r * sin(angle).toFloat(), paint)
    }
}
