/*
 * Draws an air-quality gauge: a faint 270° track, a white arc over the share of it that progress
 * covers out of 500, and the number and label centred below.
 */
package com.lorvetro.module.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** AQI gauge: an arc filled up to the index (of 500), the index and its label in the middle. */
class AqiView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var progress = 0
        private set
    var label = ""
        private set
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND; textAlign = Paint.Align.CENTER }

    fun setProgressAndLabel(progress: Int, label: String) {
        this.progress = progress
        this.label = label
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val size = minOf(width, height).toFloat()
        val stroke = size / 14
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = stroke
        paint.color = 0x40FFFFFF
        // A square of side size, centred horizontally and inset by the stroke, so the thick
        // round-capped arc stays inside the view.
        val left = (width - size) / 2 + stroke
        canvas.drawArc(left, stroke, left + size - 2 * stroke, size - stroke, 135f, 270f, false, paint)
        paint.color = Color.WHITE
        // E.g. progress 150 gives 270 * 150 / 500 = 81 degrees. Values past 500 fill the whole
        // track, and negative values draw nothing.
        canvas.drawArc(left, stroke, left + size - 2 * stroke, size - stroke, 135f, 270f * progress.coerceIn(0, 500) / 500, false, paint)
        paint.style = Paint.Style.FILL
        paint.textSize = size / 4
        canvas.drawText(progress.toString(), width / 2f, size / 2, paint)
        paint.textSize = size / 9
        canvas.drawText(label, width / 2f, size * 0.72f, paint)
    }
}
