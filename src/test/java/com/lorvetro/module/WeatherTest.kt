/*
 * Checks the weather screen against the server it queries, then WeatherUtils' mapping functions
 * and WeatherPresenter's forecast parsing. open grants fine location and builds WeatherActivity.
 * When a latitude is passed, it first sets a last known GPS fix at that latitude and longitude
 * 116.4. Data arrives asynchronously, so tests waitFor a condition such as loaded() before
 * asserting. The presenter test skips the activity and gives the presenter a View that stores only
 * showFutureWeather's arguments.
 */
package com.lorvetro.module

import android.Manifest
import android.graphics.drawable.AnimationDrawable
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.waitFor
import com.lorvetro.module.bean.AqiInfoBean
import com.lorvetro.module.bean.FutureDayWeather
import com.lorvetro.module.bean.HourForeCast
import com.lorvetro.module.bean.SunInfo
import com.lorvetro.module.bean.WindInfoBean
import com.lorvetro.module.bean.forecast.ForecastBeanResult
import com.lorvetro.module.bean.forecast.ForecastResult
import com.lorvetro.module.bean.realtime.RealTimeResult
import com.lorvetro.module.mvp.WeatherMainContract
import com.lorvetro.module.mvp.WeatherPresenter
import com.lorvetro.module.ui.activity.WeatherActivity
import com.lorvetro.module.ui.fragment.WeatherFragment
import com.lorvetro.module.weatherutil.WeatherUtils
import com.lorvetro.module.widget.AqiView
import com.lorvetro.module.widget.HourForeCastView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Calendar

/** Needs the stand-in server (stubs/server.py) on port 8765. */
@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(latitude: Double? = null): WeatherActivity {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        if (latitude != null) shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; longitude = 116.4 })
        return Robolectric.buildActivity(WeatherActivity::class.java).setup().get()
    }

    private fun WeatherActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private val WeatherActivity.refresh get() = findViewById<SmartRefreshLayout>(R.id.refresh_layout)
    /**
     * Ready means a temperature, hourly data and a finished refresh; checking the refresh state
     * keeps assertions from running mid-refresh.
     */
    private fun WeatherActivity.loaded() = text(R.id.curr_temp).isNotEmpty() && findViewById<HourForeCastView>(R.id.hourForecast).hours.isNotEmpty() && refresh.state == RefreshState.None

    @Test
    fun showsTheWeatherOfTheLocationAndRefreshesOnPull() {
        val page = open(39.9)
        waitFor { page.loaded() }
        // The address shows the coordinates to two decimals, latitude first.
        assertEquals("39.90,116.40", page.text(R.id.address))
        assertTrue(page.text(R.id.curr_temp).matches(Regex("-?\\d+")))
        assertTrue(page.text(R.id.curr_weather).isNotEmpty())
        val aqi = page.findViewById<AqiView>(R.id.view_aqi)
        // The AQI label must be the band getAqi gives for the gauge's progress.
        assertEquals(WeatherUtils.getAqi(aqi.progress), aqi.label)
        listOf(R.id.tv_pm25, R.id.tv_pm10, R.id.tv_so2, R.id.tv_no2).forEach { assertTrue(page.text(it).matches(Regex("\\d+ μg/m³"))) }
        assertTrue(page.text(R.id.tv_c0).matches(Regex("\\d+\\.\\d+ μg/m³")))
        assertTrue(page.text(R.id.tv_windDire).endsWith("风"))
        assertTrue(page.text(R.id.tv_windSpeed).matches(Regex("\\d+级")))
        assertTrue(page.text(R.id.tv_humidity).matches(Regex("\\d+")))
        assertTrue(page.text(R.id.tv_ultraviolet).startsWith("紫外线 "))
        assertTrue(page.text(R.id.tips_rain).startsWith("未来两小时"))
        val days = page.findViewById<RecyclerView>(R.id.threeDayRecycler)
        val names = (0 until days.childCount).map { days.getChildAt(it).findViewById<TextView>(R.id.day_name).text.toString() }
        assertEquals(listOf("今天", "明天"), names.take(2))
        // Five day rows: today, tomorrow, then weekday names for the remaining three.
        assertTrue(names.size == 5 && names.drop(2).all { it.matches(Regex("周[日一二三四五六]")) })
        assertEquals(24, page.findViewById<HourForeCastView>(R.id.hourForecast).hours.size)
        // Calls showRealTime directly with sky condition "HAIL": 20.5 shows as "20", HAIL shows no
        // weather text, and PM2.5 reads 30 μg/m³.
        val result = RealTimeResult.Result(20.5, "HAIL", 0.5, RealTimeResult.Wind(0.0, 1.0), 50.0, 30.0, 45.0, 5.0, 10.0, 0.4, RealTimeResult.Ultraviolet(3.0, "弱"))
        (page.supportFragmentManager.fragments[0] as WeatherFragment).showRealTime(RealTimeResult("ok", result),
            WindInfoBean("北风", 1, 0.5), AqiInfoBean(50, "优", 30, 45, 5, 10, 0.4, 3, "弱"))
        assertEquals(listOf("20", "", "30 μg/m³"), listOf(R.id.curr_temp, R.id.curr_weather, R.id.tv_pm25).map { page.text(it) })

        // Clearing PM2.5 first means the wait only passes once the pull refresh has filled it
        // again.
        page.findViewById<TextView>(R.id.tv_pm25).text = ""
        page.refresh.autoRefresh()
        waitFor { page.text(R.id.tv_pm25).isNotEmpty() && page.refresh.state == RefreshState.None }
    }

    @Test
    fun withoutLocationAsksToTurnItOn() {
        val page = open()
        // Without a location, the address asks to enable location and the temperature stays empty.
        waitFor { page.text(R.id.address) == "请开启定位权限或网络连接" && page.refresh.state == RefreshState.None }
        assertEquals("", page.text(R.id.curr_temp))
    }

    @Test
    fun serverErrorOnlyEndsTheRefresh() {
        // Latitude 91 lies outside the valid range of ±90, and the request is expected to fail.
        val page = open(91.0)
        // Waiting for Refreshing first makes the later None mark the end of this refresh, not the
        // state before it started.
        waitFor { page.refresh.state == RefreshState.Refreshing }
        waitFor { page.refresh.state == RefreshState.None }
        assertEquals("91.00,116.40", page.text(R.id.address))
        assertEquals("", page.text(R.id.curr_temp) + page.text(R.id.tv_pm25) + page.text(R.id.tips_rain))
        // After the failure the day list never gets an adapter.
        assertNull(page.findViewById<RecyclerView>(R.id.threeDayRecycler).adapter)
    }

    @Test
    fun speakerSpeaksTheWeatherAndAnimatesUntilItEnds() {
        val page = open(39.9)
        waitFor { page.loaded() }
        val speaker = page.findViewById<ImageView>(R.id.speaker_normal)
        val anim = speaker.background as AnimationDrawable
        // The TextToSpeech instance the activity created, taken before any click.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        speaker.performClick()
        // Spoken text opens with the address as coordinates and includes the temperature on
        // screen.
        assertTrue(tts.lastSpokenText.startsWith("为你播报最新天气，39.90,116.40当前天气为"))
        assertTrue(tts.lastSpokenText.contains("温度为${page.text(R.id.curr_temp)}摄氏度"))
        assertTrue(anim.isRunning)
        // Clicks toggle: the second stops speech and the animation, the third starts both again.
        speaker.performClick()
        assertTrue(tts.isStopped)
        assertFalse(anim.isRunning)
        speaker.performClick()
        assertTrue(anim.isRunning)
        // Once queued main-looper work has run, the animation is expected to have stopped, as at
        // the end of speech.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(anim.isRunning)
    }

    @Test
    fun weatherUtilsMappings() {
        // Band edges: 50 is the last "优", 51 through 100 are "良", and 301 falls in the top band.
        assertEquals(listOf("优", "良", "良", "轻度污染", "中度污染", "重度污染", "严重污染"),
            listOf(50, 51, 100, 150, 200, 300, 301).map { WeatherUtils.getAqi(it) })
        // 22° is still north and 23° north-east; 338° wraps back to north.
        assertEquals(listOf("北风", "北风", "东北风", "东风", "南风", "西风", "西北风", "北风"),
            listOf(0, 22, 23, 90, 180, 270, 337, 338).map { WeatherUtils.getWindDirection(it) })
        // Wind force levels: below 1.0 is 0, 1.0 to 5.9 is 1, 6.0 starts level 2, and 130.0 gives
        // 12.
        assertEquals(listOf(0, 1, 1, 2, 11, 12), listOf(0.5, 1.0, 5.9, 6.0, 117.9, 130.0).map { WeatherUtils.getWindSpeed(it) })
        // getWeek returns a string resource id, resolved here to its text.
        assertEquals(listOf("周日", "周六"), listOf(Calendar.SUNDAY, Calendar.SATURDAY).map { app.getString(WeatherUtils.getWeek(it)) })
    }

    @Test
    fun presenterParsesTheForecastIntoDaysAndHours() {
        var days: List<FutureDayWeather>? = null
        var hours: List<HourForeCast> = emptyList()
        var sun: SunInfo? = null
        // Only showFutureWeather records its arguments; the other callbacks ignore theirs.
        WeatherPresenter().apply {
            view = object : WeatherMainContract.View {
                override fun showFutureWeather(bean: ForecastBeanResult, sunInfo: SunInfo, list: List<FutureDayWeather>, hours2: List<HourForeCast>) {
                    days = list
                    hours = hours2
                    sun = sunInfo
                }
                override fun showRealTime(realTime: RealTimeResult, windInfoBean: WindInfoBean, aqiInfoBean: AqiInfoBean) {}
                override fun showForecast(bean: ForecastResult, sunInfo: SunInfo) {}
                override fun onError(errorMsg: String) {}
            }
        }.getWeatherForecast("39.9", "116.4")
        waitFor { days != null }
        // Day of week two days from now, used for the third row's expected name.
        val third = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2) }.get(Calendar.DAY_OF_WEEK)
        assertEquals(listOf("今天", "明天", app.getString(WeatherUtils.getWeek(third))), days!!.take(3).map { it.day })
        assertTrue(days!!.all { it.weather != null && it.temperatureMin <= it.temperatureMax && it.date.matches(Regex("\\d{4}-\\d\\d-\\d\\d")) })
        // Hour labels carry a leading space, as in " 08:00".
        assertTrue(hours.size == 24 && hours.all { it.hour.matches(Regex(" \\d\\d:00")) && it.weatherCondition.isNotEmpty() })
        assertTrue(sun!!.sunrise < sun!!.sunset)
    }
}
