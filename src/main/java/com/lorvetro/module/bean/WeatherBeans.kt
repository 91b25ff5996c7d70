/*
 * Value types for the weather screen; WeatherMainContract.View receives them next to the raw
 * service results. HourForeCast is a class with defaults whose fields can be set after
 * construction, while the others are immutable data classes.
 */
package com.lorvetro.module.bean

import com.elmemex.base.bean.locate.WeatherStatus

data class AqiInfoBean(
    val aqiProgress: Int, val aqiMsg: String, val pm25: Int, val pm10: Int, val so2: Int, val no2: Int,
    val co: Double, val ultravioletIndex: Int, val ultravioletMsg: String
)

data class FutureDayWeather(
    val day: String, val date: String, val weather: WeatherStatus?, val aqi: String, val temperatureMin: Int, val temperatureMax: Int
)

class HourForeCast {
    var hour = ""
    var temp = 0
    var weatherCondition = ""
    var aqi = 0
    var visibility = 0.0
    var humidity = 0.0
    var precipitation = 0.0
}

data class SunInfo(val sunrise: String, val sunset: String)

data class WindInfoBean(val dir: String, val speed: Int, val humidity: Double)
