/*
 * Fetches realtime and forecast weather for a latitude and longitude through a Retrofit interface,
 * and reports each result to an OnResultObjectCallBack. WeatherModule builds the service once from
 * HttpUtils. Both contract methods hand their Observable to the shared call extension, which runs
 * the request on the io scheduler, delivers on the Android main thread, and turns the body's
 * status into the callback's success flag.
 */
package com.lorvetro.module.mvp

import com.elmemex.base.retrofitnet.HttpUtils
import com.lorvetro.module.bean.forecast.ForecastBeanResult
import com.lorvetro.module.bean.realtime.RealTimeResult
import com.lorvetro.module.net.callback.OnResultObjectCallBack
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.http.GET
import retrofit2.http.Query

interface WeatherService {
    @GET("weather/realtime")
    fun getRealTime(@Query("lat") latitude: String, @Query("lng") longitude: String): Observable<RealTimeResult>

    @GET("weather/forecast")
    fun getForecast(@Query("lat") latitude: String, @Query("lng") longitude: String): Observable<ForecastBeanResult>
}

/** Weather calls to the server. */
class WeatherModule : WeatherMainContract.Mode {
    private val service = HttpUtils.setServiceForIxravoConfig(WeatherService::class.java)

    override fun getRealTime(latitude: String, longitude: String, callBack: OnResultObjectCallBack<RealTimeResult>) =
        service.getRealTime(latitude, longitude).call(callBack) { it.status }

    override fun getWeatherForecast(latitude: String, longitude: String, callBack: OnResultObjectCallBack<ForecastBeanResult>) =
        service.getForecast(latitude, longitude).call(callBack) { it.status }

    /**
     * Success means the status equals "ok" exactly. Any other status, or null, still arrives
     * through onSuccess, with success false, code fixed at 200 and the status as msg. A Throwable
     * that is not an Exception is wrapped before onFailure.
     */
    private fun <T : Any> Observable<T>.call(callBack: OnResultObjectCallBack<T>, status: (T) -> String?) {
        subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
            { callBack.onSuccess(status(it) == "ok", 200, status(it), null, it) },
            { callBack.onFailure(null, it as? Exception ?: Exception(it)) },
            { callBack.onCompleted() })
    }
}
