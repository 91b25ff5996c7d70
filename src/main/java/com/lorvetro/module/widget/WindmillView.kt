/*
 * Draws a pole and three blades 120° apart around a hub at the top centre, turned by an endless
 * linear 0–360 animator. setWindSpeedDegree only stores the level; startAnim applies it. The
 * animator is cancelled when the view leaves the window.
 */
package com.lorvetro.module.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.cos
import kotlin.math.sin

/** A windmill whose three blades turn faster the higher the wind level. */
class WindmillView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var level = 0
    private var angle = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        strokeCap = Paint.Cap.ROUND
    }
    private val animator = ValueAnimator.ofFloat(0f, 360f).apply {
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            angle = it.animatedValue as Float
            invalidate()
        }
    }

    fun setWindSpeedDegree(level: Int) {
        this.level = level
    }

    fun startAnim() {
        animator.cancel()
        // A full turn takes 8000 / level ms, e.g. level 4 gives 2000 ms. A level of 0 or less
        // leaves the blades still at their last angle.
        if (level > 0) animator.setDuration(8000L / level).start()
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // The hub sits half the width down from the top, and the blades reach 0.9 of that
        // half-width.
        val c = width / 2f
        paint.strokeWidth = width / 16f
        canvas.drawLine(c, c, c, height.toFloat(), paint)
        for (i in 0..2) {
            val a = Math.toRadians((angle + i * 120).toDouble())
            canvas.drawLine(c, c, c + c * 0.9f * cos(a).toFloat(), c + c * 0.9f * sin(a).toFloat(), paint)
        }
    }
}
