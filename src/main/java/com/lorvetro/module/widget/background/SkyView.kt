/*
 * Paints the page background from a weather string resource id. Clear or partly cloudy gives blue
 * with a sun, rain gives dark grey and anything else lighter grey. Any weather but clear gets two
 * translucent clouds, and the rain or snow sets add streaks or dots.
 */
package com.lorvetro.module.widget.background

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.lorvetro.module.R

/** The page's sky for a weather word (a Constants.map string resource): sun, clouds, rain or snow. */
class SkyView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private var weather = R.string.clear
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rain = setOf(R.string.light_rain, R.string.moderate_rain, R.string.heavy_rain, R.string.storm_rain)
    private val snow = setOf(R.string.light_snow, R.string.moderate_snow, R.string.heavy_snow, R.string.storm_snow)

    fun setWeather(weather: Int) {
        this.weather = weather
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val sunny = weather == R.string.clear || weather == R.string.partly_cloudy
        canvas.drawColor(if (sunny) 0xFF3D8FE0.toInt() else if (weather in rain) 0xFF4A5868.toInt() else 0xFF6E7F90.toInt())
        paint.color = Color.YELLOW
        if (sunny) canvas.drawCircle(w * 0.8f, w * 0.25f, w * 0.1f, paint)
        paint.color = 0x66FFFFFF
        if (weather != R.string.clear) {
            canvas.drawOval(w * 0.1f, w * 0.2f, w * 0.5f, w * 0.35f, paint)
            canvas.drawOval(w * 0.5f, w * 0.3f, w * 0.95f, w * 0.45f, paint)
        }
        paint.strokeWidth = w / 200
        for (i in 0 until 40) {
            // Forty points in a fixed scatter taken from index multiples mod 100, so every redraw
            // puts drops and flakes in the same spots, e.g. i = 3 gives x at 11% of the width and
            // y at 83% of the height.
            val x = (i * 37 % 100) * w / 100
            val y = (i * 61 % 100) * height / 100f
            if (weather in rain) canvas.drawLine(x, y, x - w / 60, y + w / 20, paint)
            if (weather in snow) canvas.drawCircle(x, y, w / 100, paint)
        }
    }
}
