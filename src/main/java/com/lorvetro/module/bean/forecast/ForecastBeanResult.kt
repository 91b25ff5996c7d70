/*
 * Shapes of the forecast result. Daily holds per-date min/max/avg series, skycon codes and
 * sunrise/sunset times, while Hourly holds series of single values. Names such as server_time and
 * forecast_keypoint keep their snake_case form. ForecastResult wraps only the result part.
 */
package com.lorvetro.module.bean.forecast

class ForecastBeanResult(val status: String?, val server_time: Long, val result: Result) {
    class Result(val daily: Daily, val hourly: Hourly, val forecast_keypoint: String)
    class Daily(val temperature: List<Day>, val aqi: List<Day>, val skycon: List<Skycon>, val astro: List<Astro>)
    class Hourly(
        val skycon: List<Skycon>, val temperature: List<Value>, val aqi: List<Value>, val visibility: List<Value>,
        val humidity: List<Value>, val precipitation: List<Value>
    )
    class Day(val date: String, val min: Double, val max: Double, val avg: Double)
    class Skycon(val datetime: String, val value: String)
    class Value(val value: Double)
    class Astro(val sunrise: Time, val sunset: Time)
    class Time(val time: String)
}

class ForecastResult(val result: ForecastBeanResult.Result)
