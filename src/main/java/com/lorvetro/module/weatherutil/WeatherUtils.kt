package com.lorvetro.module.weatherutil

import com.elmemex.base.BaseApplication
import com.elmemex.base.bean.locate.WeatherStatus
import com.lorvetro.module.R
import com.lorvetro.module.base.Constants

object WeatherUtils {
    private val weeks = intArrayOf(R.string.sunday, R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday)
    private val directions = arrayOf("北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风")
    // Beaufort levels: the lowest km/h of levels 1..12
    private val levels = intArrayOf(1, 6, 12, 20, 29, 39, 50, 62, 75, 89, 103, 118)

    /** String resource of a Calendar.DAY_OF_WEEK. */
    fun getWeek(dayOfWeek: Int) = weeks[dayOfWeek - 1]

    fun getWeatherStatus(skycon: String) = Constants.map[skycon]?.let { WeatherStatus(BaseApplication.application.getString(it)) }

    fun getAqi(aqi: Int) = when {
        aqi <= 50 -> "优"
        aqi <= 100 -> "良"
        aqi <= 150 -> "轻度污染"
        aqi <= 200 -> "中度污染"
        aqi <= 300 -> "重度污染"
        else -> "严重污染"
    }

    /** The wind's word from the degrees it blows from (0 = north, clockwise). */
    fun getWindDirection(degree: Int) = directions[Math.floorMod(degree * 2 + 45, 720) / 90]

    /** Beaufort level of a wind speed in km/h. */
    fun getWindSpeed(speed: Double) = levels.count { speed >= it }
}
