/*
 * MVP contract for the weather screen. Mode fetches real-time and forecast results for a latitude
 * and longitude given as strings and answers through OnResultObjectCallBack. View receives the raw
 * results together with derived beans (sun times, wind, air quality, day and hour lists), or an
 * error message.
 */
package com.lorvetro.module.mvp

import com.lorvetro.module.bean.AqiInfoBean
import com.lorvetro.module.bean.FutureDayWeather
import com.lorvetro.module.bean.HourForeCast
import com.lorvetro.module.bean.SunInfo
import com.lorvetro.module.bean.WindInfoBean
import com.lorvetro.module.bean.forecast.ForecastBeanResult
import com.lorvetro.module.bean.forecast.ForecastResult
import com.lorvetro.module.bean.realtime.RealTimeResult
import com.lorvetro.module.net.callback.OnResultObjectCallBack

interface WeatherMainContract {
    interface Mode {
        fun getRealTime(latitude: String, longitude: String, callBack: OnResultObjectCallBack<RealTimeResult>)
        fun getWeatherForecast(latitude: String, longitude: String, callBack: OnResultObjectCallBack<ForecastBeanResult>)
    }

    interface View {
        fun showFutureWeather(bean: ForecastBeanResult, sunInfo: SunInfo, list: List<FutureDayWeather>, hours: List<HourForeCast>)
        fun showRealTime(realTime: RealTimeResult, windInfoBean: WindInfoBean, aqiInfoBean: AqiInfoBean)
        fun showForecast(bean: ForecastResult, sunInfo: SunInfo)
        fun onError(errorMsg: String)
    }
}
