/*
 * Turns weather API responses into objects the view can show. Each public method hands coordinates
 * and an anonymous callback to getModule(). On success the callback builds beans from the response
 * and pushes them to the view. A false success flag or a failure goes to view.onError instead. The
 * forecast path builds a daily list, an hourly list and the first day's sun times before one
 * showFutureWeather call. The real-time path builds wind and air-quality beans for showRealTime.
 * Neither callback does anything in onCompleted.
 */
package com.lorvetro.module.mvp

import com.elmemex.base.BaseApplication
import com.elmemex.base.util.LogUtils
import com.lorvetro.module.R
import com.lorvetro.module.base.Constants
import com.lorvetro.module.bean.AqiInfoBean
import com.lorvetro.module.bean.FutureDayWeather
import com.lorvetro.module.bean.HourForeCast
import com.lorvetro.module.bean.SunInfo
import com.lorvetro.module.bean.WindInfoBean
import com.lorvetro.module.bean.forecast.ForecastBeanResult
import com.lorvetro.module.bean.realtime.RealTimeResult
import com.lorvetro.module.net.callback.OnResultObjectCallBack
import com.lorvetro.module.other.WeatherBasePresenter
import com.lorvetro.module.weatherutil.DateUtils
import com.lorvetro.module.weatherutil.WeatherUtils
import java.util.ArrayList
import java.util.Calendar

class WeatherPresenter : WeatherBasePresenter<WeatherMainContract.Mode, WeatherMainContract.View>() {

    /**
     * Each call builds a new WeatherModule instance.
     */
    override fun createModule(): WeatherMainContract.Mode {
        return WeatherModule()
    }

    /**
     * 请求天气预报接口
     */
    fun getWeatherForecast(latitude: String, longitude: String) {
        LogUtils.e("getWeatherForecast latitude==" + latitude + ",longitude==" + longitude)
        // Results come back only through this callback, so the method returns nothing and the view
        // is updated later.
        getModule().getWeatherForecast(latitude, longitude, object : OnResultObjectCallBack<ForecastBeanResult>() {

            override fun onSuccess(success: Boolean, code: Int, msg: String?, tag: Any?, response: ForecastBeanResult?) {
                LogUtils.e("getWeatherForecast onSuccess response==" + response)
                if (success) {
                    //逐日天气预报
                    val futureDayWeatherList = ArrayList<FutureDayWeather>()
                    //逐小时天气预报
                    val hourForeCastList = ArrayList<HourForeCast>()
                    // A successful response is expected to carry a body, and `!!` throws if it is
                    // null. The calendar starts at the server time and moves forward one day per
                    // daily entry.
                    val calendar = DateUtils.getCalendar(response!!.server_time.toString())
                    //逐日天气解析封装
                    for (i in 0 until response.result.daily.temperature.size) {
                        // Index 0 and index 1 use fixed today and tomorrow labels. From index 2
                        // on, the weekday comes from the calendar, which is read before this
                        // iteration advances it. So entry i shows server day plus i: with a Monday
                        // server time, i = 2 reads the calendar after two advances and shows
                        // Wednesday.
                        var day: Int
                        when (i) {
                            0 -> day = R.string.today
                            1 -> day = R.string.tomorrow
                            else -> day = WeatherUtils.getWeek(calendar.get(Calendar.DAY_OF_WEEK))
                        }
                        // The daily aqi and skycon lists are read with the temperature list's
                        // index. Each must be at least as long as temperature, or this throws an
                        // IndexOutOfBoundsException.
                        val date = response.result.daily.aqi[i].date
                        val weatherStatus = WeatherUtils.getWeatherStatus(response.result.daily.skycon[i].value)
                        val aqi = WeatherUtils.getAqi(response.result.daily.aqi[i].avg.toInt())
                        val temperatureMin = response.result.daily.temperature[i].min.toInt()
                        val temperatureMax = response.result.daily.temperature[i].max.toInt()
                        // Moving the calendar only after the weekday has been read keeps entry i
                        // aligned with day i.
                        calendar.add(Calendar.DAY_OF_MONTH, 1)
                        // The resource id picked above becomes display text through the
                        // application's resources, not an activity context.
                        val dayName = BaseApplication.application.resources.getString(day)
                        LogUtils.e("天气预报请求接口 day==" + dayName + "  weather==" + weatherStatus)
                        val weatherFuture = FutureDayWeather(dayName, date, weatherStatus, aqi, temperatureMin, temperatureMax)
                        futureDayWeatherList.add(weatherFuture)
                    }
                    //逐小时天气预报解析封装
                    for (j in 0 until response.result.hourly.skycon.size) {
                        val hourForeCast = HourForeCast()
                        var hour = response.result.hourly.skycon[j].datetime
                        // Keeps the characters at indexes 10 through 15. A datetime shorter than
                        // 16 characters throws StringIndexOutOfBoundsException.
                        hour = hour.substring(10, 16)
                        hourForeCast.hour = hour
                        // Every hourly list is indexed by the skycon index, so each must be at
                        // least as long as skycon.
                        hourForeCast.temp = response.result.hourly.temperature[j].value.toInt()
                        // A sky code missing from Constants.map yields null. It is then shown as
                        // an empty string rather than being passed to getString.
                        val weatherCondition = Constants.map[response.result.hourly.skycon[j].value]
                        hourForeCast.weatherCondition = if (weatherCondition == null) "" else BaseApplication.application.resources.getString(weatherCondition)
                        hourForeCast.aqi = response.result.hourly.aqi[j].value.toInt()
                        hourForeCast.visibility = response.result.hourly.visibility[j].value
                        hourForeCast.humidity = response.result.hourly.humidity[j].value
                        hourForeCast.precipitation = response.result.hourly.precipitation[j].value
                        hourForeCastList.add(hourForeCast)
                    }
                    // Only the first daily astro entry is used, so an empty astro list throws
                    // here.
                    val sunrise = response.result.daily.astro[0].sunrise.time
                    val sunset = response.result.daily.astro[0].sunset.time
                    // The view gets the raw response alongside the derived lists, so it can read
                    // fields not copied into the beans.
                    view.showFutureWeather(response, SunInfo(sunrise, sunset), futureDayWeatherList, hourForeCastList)
                } else {
                    // The server's code and msg are not passed on; the view only sees a fixed
                    // error text.
                    view.onError("请求失败")
                }
            }

            override fun onFailure(tag: Any?, e: Exception?) {
                // When e is null, the safe call makes the text end in "null".
                view.onError("请求失败 e==" + e?.message)
            }

            override fun onCompleted() {

            }
        })
    }

    /**
     * 请求实时天气数据
     */
    fun getRealTime(latitude: String, longitude: String) {
        getModule().getRealTime(latitude, longitude, object : OnResultObjectCallBack<RealTimeResult>() {
            override fun onSuccess(success: Boolean, code: Int, msg: String?, tag: Any?, response: RealTimeResult?) {
                LogUtils.e("getRealTime onSuccess response==" + response)
                if (success) {
                    // A successful call with a null body sends nothing to the view, neither data
                    // nor an error.
                    if (response != null) {
                        //风
                        val windDirection = WeatherUtils.getWindDirection(response.result.wind.direction.toInt())
                        val windSpeed = WeatherUtils.getWindSpeed(response.result.wind.speed)
                        //湿度
                        val humidity = response.result.humidity
                        val windBean = WindInfoBean(windDirection, windSpeed, humidity)
                        //空气质量
                        val aqi = response.result.aqi.toInt()
                        // The same aqi value is converted a second time to get its description.
                        val quality = WeatherUtils.getAqi(response.result.aqi.toInt())//空气质量描述
                        val pm25 = response.result.pm25.toInt()
                        val pm10 = response.result.pm10.toInt()
                        val so2 = response.result.so2.toInt()
                        val no2 = response.result.no2.toInt()
                        // co is passed as it is, while the other pollutant readings are converted
                        // to Int.
                        val co = response.result.co
                        val uv = response.result.ultraviolet.index.toInt()
                        val des = response.result.ultraviolet.desc
                        // The arguments are positional, so their order must match AqiInfoBean's
                        // constructor.
                        val aqiInfo = AqiInfoBean(aqi, quality, pm25, pm10, so2, no2, co, uv, des)
                        view.showRealTime(response, windBean, aqiInfo)
                    }
                } else {
                    view.onError("请求失败")
                }
            }

            override fun onFailure(tag: Any?, e: Exception?) {
                view.onError("请求失败 e==" + e?.message)
            }

            override fun onCompleted() {

            }
        })
    }
}
