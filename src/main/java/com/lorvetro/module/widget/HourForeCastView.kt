/*
 * Draws an hourly chart with one 56dp column per HourForeCast. The hour and weather text sit at
 * the top. Each temperature is a dot and label at a height scaled between the list's minimum and
 * maximum, with lines joining neighbouring dots. setHourForeCasts requests layout because the
 * measured width grows with the list.
 */
package com.lorvetro.module.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.lorvetro.module.bean.HourForeCast

/** One column per hour (hour, weather word, temperature) with the temperatures joined by a line. */
class HourForeCastView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var hours: List<HourForeCast> = emptyList()
        private set
    private val density = resources.displayMetrics.density
    private val column = 56 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 12 * density
        strokeWidth = 2 * density
    }

    fun setHourForeCasts(hours: List<HourForeCast>) {
        this.hours = hours
        requestLayout()
        invalidate()
    }

    /**
     * Width is the count times 56dp; height uses the default for the spec.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
        setMeasuredDimension((hours.size * column).toInt(), getDefaultSize(suggestedMinimumHeight, heightMeasureSpec))

    override fun onDraw(canvas: Canvas) {
        if (hours.isEmpty()) return
        val text = paint.textSize
        val max = hours.maxOf { it.temp }
        val min = hours.minOf { it.temp }
        val top = text * 4.5f
        val bottom = height - text
        // Max maps to top and min to bottom, e.g. min 10 and max 20 put 15 halfway. Equal
        // temperatures sit in the middle, which avoids dividing by zero.
        fun y(temp: Int) = if (max == min) (top + bottom) / 2 else bottom - (temp - min) * (bottom - top) / (max - min)
        hours.forEachIndexed { i, hour ->
            val x = column * i + column / 2
            canvas.drawText(hour.hour.trim(), x, text * 1.2f, paint)
            canvas.drawText(hour.weatherCondition, x, text * 2.5f, paint)
            canvas.drawText("${hour.temp}°", x, y(hour.temp) - text / 1.5f, paint)
            canvas.drawCircle(x, y(hour.temp), 3 * density, paint)
            // Joins this dot to the previous column's dot, one column to the left.
            if (i > 0) canvas.drawLine(x - column, y(hours[i - 1].temp), x, y(hour.temp), paint)
        }
    }
}
