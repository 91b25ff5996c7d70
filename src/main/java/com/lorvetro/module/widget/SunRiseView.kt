/*
 * Draws a half circle between sunrise and sunset labels, with a yellow sun placed along it by how
 * far the current local time is through daylight. Nothing is drawn until a sunrise is set.
 */
package com.lorvetro.module.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import java.util.Calendar
import kotlin.math.cos
import kotlin.math.sin

/** The sun's arc from sunrise to sunset ("HH:mm"), with the sun where the time of day puts it. */
class SunRiseView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var sunrise = ""
    private var sunset = ""
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 12 * resources.displayMetrics.density
        strokeWidth = resources.displayMetrics.density
    }

    fun setSunRiseDownTime(sunrise: String, sunset: String) {
        this.sunrise = sunrise
        this.sunset = sunset
        invalidate()
    }

    /**
     * Minutes since midnight of "HH:mm", e.g. "06:30" gives 390. Text without a colon or digits
     * throws.
     */
    private fun minutes(time: String) = time.split(":").let { it[0].toInt() * 60 + it[1].toInt() }

    override fun onDraw(canvas: Canvas) {
        if (sunrise.isEmpty()) return
        val text = paint.textSize
        val cx = width / 2f
        val cy = height - text * 2
        val r = minOf(cx - text * 3, cy - text)
        paint.color = Color.WHITE
        paint.style = Paint.Style.STROKE
        canvas.drawArc(cx - r, cy - r, cx + r, cy + r, 180f, 180f, false, paint)
        paint.style = Paint.Style.FILL
        canvas.drawText("日出 $sunrise", cx - r, height - text / 2, paint)
        canvas.drawText("日落 $sunset", cx + r, height - text / 2, paint)
        val now = Calendar.getInstance().run { get(Calendar.HOUR_OF_DAY) * 60 + get(Calendar.MINUTE) }
        // E.g. sunrise 06:00 and sunset 18:00 at 12:00 give 360 / 720 = 0.5. Times before sunrise
        // clamp to 0 and times after sunset clamp to 1.
        val part = ((now - minutes(sunrise)).toDouble() / (minutes(sunset) - minutes(sunrise))).coerceIn(0.0, 1.0)
        paint.color = Color.YELLOW
        // Part 0 puts the sun at the left end, 0.5 at the top and 1 at the right end.
        canvas.drawCircle(cx - r * cos(Math.PI * part).toFloat(), cy - r * sin(Math.PI * part).toFloat(), text / 2, paint)
    }
}
