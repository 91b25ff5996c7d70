/*
 * Shape of the real-time result: temperature, skycon code, humidity, wind direction and speed, air
 * readings from aqi to co, and the ultraviolet index with its description.
 */
package com.lorvetro.module.bean.realtime

class RealTimeResult(val status: String?, val result: Result) {
    class Result(
        val temperature: Double, val skycon: String, val humidity: Double, val wind: Wind, val aqi: Double, val pm25: Double,
        val pm10: Double, val so2: Double, val no2: Double, val co: Double, val ultraviolet: Ultraviolet
    )
    class Wind(val direction: Double, val speed: Double)
    class Ultraviolet(val index: Double, val desc: String)
}
