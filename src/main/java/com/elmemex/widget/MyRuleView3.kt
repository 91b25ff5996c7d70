/*
 * Ticks sit scaleMargin pixels apart, and each tick advances step units from start. A touch moves
 * the red pointer, and every change goes through changed, which reports scale to the listener and
 * redraws. Until bindMoneyData runs, min and max are both 0, so scale stays 0.
 */
package com.elmemex.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.roundToLong

/**
 * A ruler whose 0 lies at the left edge; dragging moves the measuring line, whose scale (in steps) is
 * reported. "Continue" makes the current scale the new left edge, so longer things can be measured piece by piece.
 */
class MyRuleView3(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    interface OnScrollListener {
        fun onScaleScrollChanged(scale: Long)
    }

    private var scaleMargin = 10f
    private var textLineMargin = 30
    private var min = 0L
    private var max = 0L
    private var step = 1L
    private var listener: OnScrollListener? = null
    private var start = 0L
    private var pointer = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 28f; strokeWidth = 2f; color = Color.DKGRAY }
    private val pointerPaint = Paint().apply { strokeWidth = 4f; color = Color.RED }

    /**
     * Example: start 30, step 1, scaleMargin 10 and pointer at 47 px give 30 + round(4.7) = 35,
     * which is then clamped into min..max.
     */
    val scale get() = (start + (pointer / scaleMargin).roundToLong() * step).coerceIn(min, max)

    fun setScaleMargin(margin: Float) = apply { scaleMargin = margin }

    fun setTextLineMargin(margin: Int) = apply { textLineMargin = margin }

    fun bindMoneyData(min: Int, max: Int, step: Int, listener: OnScrollListener) = apply {
        this.min = min.toLong()
        this.max = max.toLong()
        this.step = step.toLong()
        this.listener = listener
        toReSet()
    }

    fun toReSet() = moveTo(min)

    /**
     * True only when the pointer has moved at least one unit past start and scale is still below
     * max; toNowScale then restarts the ruler at that scale with the pointer at 0.
     */
    fun canContinue() = scale in (start + 1) until max

    fun toNowScale() = moveTo(scale)

    private fun moveTo(startScale: Long) {
        start = startScale
        pointer = 0f
        changed()
    }

    private fun changed() {
        listener?.onScaleScrollChanged(scale)
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        pointer = event.x.coerceAtLeast(0f)
        changed()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        var i = 0
        while (i * scaleMargin <= width) {
            val s = start + i * step
            val x = i * scaleMargin
            // Multiples of 10 get a third of the height and a label of s/10, multiples of 5 a
            // quarter, and all others a sixth; e.g. s = 25 gets height/4 and no label.
            val length = height / if (s % 10 == 0L) 3f else if (s % 5 == 0L) 4f else 6f
            canvas.drawLine(x, 0f, x, length, paint)
            if (s % 10 == 0L) canvas.drawText("${s / 10}", x, length + textLineMargin, paint)
            i++
        }
        canvas.drawLine(pointer, 0f, pointer, height.toFloat(), pointerPaint)
    }
}
