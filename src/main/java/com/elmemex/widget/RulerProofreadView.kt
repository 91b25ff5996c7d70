/*
 * Draws ticks 0..5 spaced unitCMLength apart, with a blue bar over the 5 mark. Each touch resets
 * the spacing so the bar follows the finger. The spacing starts at 10 mm converted with the
 * display metrics.
 */
package com.elmemex.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

/** Calibration: the user drags the marker until it lies on a real ruler's 5 cm mark; [unitCMLength] is px per cm. */
class RulerProofreadView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var unitCMLength = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10f, resources.displayMetrics)
        private set
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 32f; strokeWidth = 3f; color = Color.DKGRAY }
    private val marker = Paint().apply { color = Color.rgb(30, 136, 229) }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Example: a touch at x = 400 px gives 80 px per cm; the floor of 1 keeps the spacing
        // positive when touching at or left of the edge.
        unitCMLength = (event.x / CM).coerceAtLeast(1f)
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        for (i in 0..CM) {
            val x = i * unitCMLength
            canvas.drawLine(x, 0f, x, height / 3f, paint)
            canvas.drawText("$i", x + 4, height / 3f + 32, paint)
        }
        canvas.drawRect(CM * unitCMLength - 8, 0f, CM * unitCMLength + 8, height.toFloat(), marker)
    }

    companion object {
        private const val CM = 5
    }
}
