/*
 * Shows the weather for one city in a pull-to-refresh page and can read a short weather report
 * aloud through the host activity. Each refresh sends the city's latitude and longitude to the
 * presenter for real-time data and a forecast, and the presenter answers through the View
 * callbacks. Those callbacks fill the views and build up a shared HeaderBean piece by piece. The
 * spoken report and getAddressBean both read that HeaderBean, so they only hold data from
 * callbacks that have already arrived. The fragment must live in a WeatherActivity, since mContext
 * is cast to it for location, speech and toolbar alpha.
 */
package com.lorvetro.module.ui.fragment

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.elmemex.ad.manager.AdController
import com.elmemex.base.bean.locate.AddressBean
import com.elmemex.base.bean.locate.City
import com.elmemex.base.bean.locate.HeaderBean
import com.elmemex.base.util.BarUtils
import com.elmemex.base.util.lg
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.lorvetro.module.R
import com.lorvetro.module.adapter.ThreeDayAdapter
import com.lorvetro.module.base.Constants
import com.lorvetro.module.bean.AqiInfoBean
import com.lorvetro.module.bean.FutureDayWeather
import com.lorvetro.module.bean.HourForeCast
import com.lorvetro.module.bean.SunInfo
import com.lorvetro.module.bean.WindInfoBean
import com.lorvetro.module.bean.event.SpeakEvent
import com.lorvetro.module.bean.forecast.ForecastBeanResult
import com.lorvetro.module.bean.forecast.ForecastResult
import com.lorvetro.module.bean.realtime.RealTimeResult
import com.lorvetro.module.mvp.WeatherMainContract
import com.lorvetro.module.mvp.WeatherPresenter
import com.lorvetro.module.other.WeatherMvpFragment
import com.lorvetro.module.ui.activity.WeatherActivity
import com.lorvetro.module.widget.AqiView
import com.lorvetro.module.widget.DrawableCenterTextView
import com.lorvetro.module.widget.HourForeCastView
import com.lorvetro.module.widget.MyScrollView
import com.lorvetro.module.widget.SunRiseView
import com.lorvetro.module.widget.WindmillView
import com.lorvetro.module.widget.background.SkyView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WeatherFragment : WeatherMvpFragment<WeatherPresenter>(), WeatherMainContract.View {


    /**
     * True while this page's report is meant to be speaking; flipped by the speaker click and
     * cleared by stopAnim.
     */
    internal var isPlaying: Boolean = false
    /**
     * Frame animation taken from the speaker icon's background, started and stopped together with
     * isPlaying.
     */
    internal var anim: AnimationDrawable? = null
    /**
     * Set from the arguments in initView and replaced by updateLocateWeather; many methods read it
     * with !! and need it set first.
     */
    private var currentCity: City? = null
    /**
     * Ad controller created in initView and released in onDestroy.
     */
    private var builder: AdController? = null

    override fun createPresenter(): WeatherPresenter {
        return WeatherPresenter()
    }

    override fun getLayoutId(): Int {

        return R.layout.fragment_weather
    }

    override fun initView() {
        lg("WeatherFragment initView")
        // The arguments must hold a City under "city", as newInstance writes it, or this line
        // throws.
        currentCity = arguments!!.get("city") as City

        BarUtils.setStatusBarAlpha(mContext, 0)
        // The title bar gets a top margin equal to the status bar height after the status bar
        // alpha is set to 0.
        BarUtils.addMarginTopEqualStatusBarHeight(requireView().findViewById<ConstraintLayout>(R.id.title_bar))
        invisible(requireView().findViewById<ImageView>(R.id.iv_back), requireView().findViewById<TextView>(R.id.tv_title))
        visible(requireView().findViewById<TextView>(R.id.tv_center_title))
        requireView().findViewById<TextView>(R.id.tv_center_title).setTextColor(resources.getColor(R.color.text_light_gray))
        requireView().findViewById<TextView>(R.id.tv_center_title).setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        requireView().findViewById<ConstraintLayout>(R.id.title_bar).setBackgroundColor(resources.getColor(R.color.theme))
        requireView().findViewById<ConstraintLayout>(R.id.title_bar).alpha = 0f
        requireView().findViewById<MyScrollView>(R.id.scroll_view).setOnScrollChanged(object : MyScrollView.OnScrollChanged {
            override fun onScroll(currentX: Int, currentY: Int, oldX: Int, oldY: Int) {
                setStatusBarDynamic()
            }
        })
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            if (currentCity != null) {
                // A city whose affiliation equals the "定位失败" marker asks the host activity to
                // locate again instead of sending weather requests.
                if (currentCity!!.affiliation == "定位失败") {
                    (mContext as WeatherActivity).startLocation()
                } else {
                    // The refresh indicator is ended by showFutureWeather, showForecast or
                    // onError, not by showRealTime.
                    presenter!!.getRealTime(currentCity!!.latitude.toString(), currentCity!!.longitude.toString())
                    presenter!!.getWeatherForecast(currentCity!!.latitude.toString(), currentCity!!.longitude.toString())
                }

            } else {
                // With no city there is nothing to load, so the refresh ends at once.
                requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh(100)
            }
        }
        requireView().findViewById<TextView>(R.id.address).text = currentCity?.name

        // autoRefresh runs the listener above, so the first load takes the same path as a manual
        // pull.
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout).autoRefresh()
        // 实例化动画对象
        requireView().findViewById<ImageView>(R.id.speaker_normal).setBackgroundResource(R.drawable.play)
        // The cast only works if R.drawable.play is an animation drawable; otherwise it throws
        // here.
        anim = requireView().findViewById<ImageView>(R.id.speaker_normal).background as AnimationDrawable
        // Toggles the spoken weather report and the speaker animation
        requireView().findViewById<ImageView>(R.id.speaker_normal).setOnClickListener {
            if (isPlaying) {
                isPlaying = false
                anim?.stop()
                stopSpeakWeather()
            } else {
                isPlaying = true
                anim?.start()
                speakWeather()
            }
        }
        // The ad controller is keyed "weather" and shows its ad inside the ll_native_ad container.
        builder = AdController.Builder(requireActivity(), "weather")
            .setContainer(requireView().findViewById<FrameLayout>(R.id.ll_native_ad))
            .create()
        builder!!.show()



    }

    /**
     * Builds the report from headerBean as the latest callbacks left it. For example, currTemp 23
     * gives "温度为23摄氏度，". It then stops any current speech and asks the activity to stop other
     * pages for this city's name before speaking.
     */
    fun speakWeather() {
        val stringBuilder = StringBuilder()
        stringBuilder.append("为你播报最新天气，" + headerBean.address)
        stringBuilder.append("当前天气为" + headerBean.weather?.weather + "，")
        stringBuilder.append("温度为" + headerBean.currTemp + "摄氏度，")
        stringBuilder.append("空气质量指数为" + headerBean.aqi + "，" + headerBean.aqiStr + "，")
        stringBuilder.append(headerBean.hourForecast)
        lg(stringBuilder.toString())
        (mContext as WeatherActivity).speaker.stop()
        (mContext as WeatherActivity).stopOther(currentCity!!.name)
        (mContext as WeatherActivity).speaker.speak(stringBuilder.toString())
    }

    fun stopSpeakWeather() {
        (mContext as WeatherActivity).speaker.stop()
    }


    /**
     * One event handles two cases. Any event for another city stops this page's animation. An
     * event for this city only stops it once isFinish is true, so an unfinished event for this
     * page keeps it playing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun stopAnim(speakEvent: SpeakEvent) {
        lg("stopAnim == $speakEvent")
        if (speakEvent.cityName != currentCity!!.name) {
            lg("stopAnim == ${currentCity!!.name}")
            isPlaying = false
            anim?.stop()
        }
        if (speakEvent.isFinish && speakEvent.cityName == currentCity!!.name) {
            lg("stopAnim == isFinish")
            isPlaying = false
            anim?.stop()
        }

    }

    /**
     * Filled piece by piece: showFutureWeather sets weather, address and keypoint, showRealTime
     * sets temperature and AQI, and showForecast sets only the keypoint.
     */
    private val headerBean = HeaderBean()
    /**
     * The list must have at least one day, since list[0] supplies the weather for the spoken
     * report.
     */
    override fun showFutureWeather(bean: ForecastBeanResult, sunInfo: SunInfo, list: List<FutureDayWeather>, hours: List<HourForeCast>) {
        lg("showFutureWeather list==" + list)
        requireView().findViewById<RecyclerView>(R.id.threeDayRecycler).layoutManager = LinearLayoutManager(requireContext())
        val threeDayAdapter = ThreeDayAdapter(requireContext(), list)
        requireView().findViewById<RecyclerView>(R.id.threeDayRecycler).adapter = threeDayAdapter
        requireView().findViewById<HourForeCastView>(R.id.hourForecast).setHourForeCasts(hours)
        // SmartRefreshLayout ends the refresh animation after a 100 ms delay.
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh(100)
        requireView().findViewById<DrawableCenterTextView>(R.id.tips_rain).text = bean.result.forecast_keypoint

        requireView().findViewById<SunRiseView>(R.id.view_sun).setSunRiseDownTime(sunInfo.sunrise, sunInfo.sunset)
        headerBean.hourForecast = bean.result.forecast_keypoint
        headerBean.address = currentCity?.name
        headerBean.weather = list[0].weather
    }

    override fun showRealTime(realTime: RealTimeResult, windInfoBean: WindInfoBean, aqiInfoBean: AqiInfoBean) {
        // toInt drops the fraction toward zero, so 23.7 becomes 23 and -0.5 becomes 0, both here
        // and on screen.
        headerBean.currTemp = realTime.result.temperature.toInt()
        requireView().findViewById<TextView>(R.id.curr_temp).text = realTime.result.temperature.toInt().toString()
        // An unknown skycon code shows a blank label and a plain cloudy sky.
        requireView().findViewById<TextView>(R.id.curr_weather).text = Constants.map[realTime.result.skycon]?.let { getString(it) } ?: ""
        // The same map value serves as the string resource for the label and as the sky type
        // passed to SkyView.
        requireView().findViewById<SkyView>(R.id.skyView).setWeather(Constants.map[realTime.result.skycon] ?: 0)
        lg("showRealTime temperature==${realTime.result.temperature.toInt()} realTime==$realTime, windInfoBean==$windInfoBean")
        headerBean.aqi = aqiInfoBean.aqiProgress
        headerBean.aqiStr = aqiInfoBean.aqiMsg

        requireView().findViewById<AqiView>(R.id.view_aqi).setProgressAndLabel(aqiInfoBean.aqiProgress, aqiInfoBean.aqiMsg)

        // Each pollutant, CO included, is shown with the " μg/m³" suffix.
        requireView().findViewById<TextView>(R.id.tv_pm25).text = aqiInfoBean.pm25.toString() + " μg/m³"
        requireView().findViewById<TextView>(R.id.tv_pm10).text = aqiInfoBean.pm10.toString() + " μg/m³"
        requireView().findViewById<TextView>(R.id.tv_so2).text = aqiInfoBean.so2.toString() + " μg/m³"
        requireView().findViewById<TextView>(R.id.tv_no2).text = aqiInfoBean.no2.toString() + " μg/m³"
        requireView().findViewById<TextView>(R.id.tv_c0).text = aqiInfoBean.co.toString() + " μg/m³"
        requireView().findViewById<TextView>(R.id.tv_ultraviolet).text = String.format(getString(R.string
                .tv_ultraviolet), aqiInfoBean.ultravioletIndex.toString(), aqiInfoBean.ultravioletMsg)
        requireView().findViewById<TextView>(R.id.tv_windDire).text = windInfoBean.dir
        requireView().findViewById<TextView>(R.id.tv_windSpeed).text = String.format(getString(R.string
                .tv_windSpeed), windInfoBean.speed.toString())
        // Humidity is scaled from a fraction to a truncated percent: 0.456 gives 45 for both the
        // bar and the label.
        requireView().findViewById<ProgressBar>(R.id.pb_humidity).progress = (windInfoBean.humidity * 100).toInt()
        requireView().findViewById<TextView>(R.id.tv_humidity).text = (windInfoBean.humidity * 100).toInt().toString()
        requireView().findViewById<WindmillView>(R.id.windViewBig).setWindSpeedDegree(windInfoBean.speed)
        requireView().findViewById<WindmillView>(R.id.windViewSmall).setWindSpeedDegree(windInfoBean.speed)

        // Both windmills get the same speed and start turning after each real-time update.
        requireView().findViewById<WindmillView>(R.id.windViewBig).startAnim()
        requireView().findViewById<WindmillView>(R.id.windViewSmall).startAnim()

    }

    /**
     * Unlike showFutureWeather, this only updates the keypoint text and the sun times; the day
     * list, hourly view and spoken weather stay as they were.
     */
    override fun showForecast(bean: ForecastResult, sunInfo: SunInfo) {
        lg("showForecast bean==$bean")
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh(100)
        requireView().findViewById<DrawableCenterTextView>(R.id.tips_rain).text = bean.result.forecast_keypoint
        headerBean.hourForecast = bean.result.forecast_keypoint
        requireView().findViewById<SunRiseView>(R.id.view_sun).setSunRiseDownTime(sunInfo.sunrise, sunInfo.sunset)
    }

    /**
     * A city named "定位失败" shows a prompt to enable location or network and ends the refresh. Any
     * other city shows its affiliation and sends both requests.
     */
    fun updateLocateWeather(city: City) {
        currentCity = city
        if (city.name == "定位失败") {
            requireView().findViewById<TextView>(R.id.address).text = "请开启定位权限或网络连接"
            requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh(100)
        } else {
            requireView().findViewById<TextView>(R.id.address).text = city.affiliation
            presenter!!.getRealTime(currentCity!!.latitude.toString(), currentCity!!.longitude.toString())
            presenter!!.getWeatherForecast(currentCity!!.latitude.toString(), currentCity!!.longitude.toString())
        }


    }

    private var mAddressBean: AddressBean? = null
    /**
     * One AddressBean is reused and its city and header are reset on each call. Callers share that
     * object, and its header is the live headerBean, so later callbacks change what they see.
     */
    fun getAddressBean(): AddressBean {
        if (mAddressBean == null) {
            mAddressBean = AddressBean()
        }
        mAddressBean!!.city = currentCity
        mAddressBean!!.header = headerBean
        return mAddressBean!!
    }

    private fun setStatusBarDynamic() {
        val scrollView = view?.findViewById<MyScrollView>(R.id.scroll_view)
        if (scrollView != null) {
            val y = scrollView.scrollY
            // Offsets 0..9 set the toolbar alpha to 1, 10..199 fade it as y / 255, and others give 0.
            if (y < 0 || 9 < y) {
                // Inside the 10..199 band the alpha grows from 10/255 ≈ 0.04 to 199/255 ≈ 0.78,
                // then drops to 0 from 200 on.
                if (10 > y || 199 < y) {
                    (mContext as WeatherActivity).setToolBarAlpha(0f)
                } else {
                    (mContext as WeatherActivity).setToolBarAlpha(y / 255f)
                }
            } else {
                (mContext as WeatherActivity).setToolBarAlpha(1f)
            }
        }
    }

    /**
     * Nothing is reloaded on resume; reloads come from refresh and setUserVisibleHint.
     */
    override fun onResume() {
        super.onResume()

    }

    /**
     * Errors are only logged, and the refresh ends so the page keeps its last shown data.
     */
    override fun onError(errorMsg: String) {
        lg("onError errorMsg==$errorMsg")
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh(100)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Each time the page becomes visible, both requests are sent again. The presenter check
        // covers calls before it exists, but currentCity must already be set.
        if (isVisibleToUser) {
            //加载数据
            if (presenter != null) {
                presenter!!.getRealTime(currentCity!!.latitude.toString(), currentCity!!.longitude.toString())
                presenter!!.getWeatherForecast(currentCity!!.latitude.toString(), currentCity!!.longitude.toString())
            }
        }
        // Before the view exists the toolbar alpha is left as it is.
        setStatusBarDynamic()

    }

    override fun onDestroy() {
        super.onDestroy()
        // builder stays null if initView never ran, so nothing is released then.
        builder?.destroy()
    }

    companion object {
        @JvmStatic
        fun newInstance(city: City): WeatherFragment = WeatherFragment().apply {
            Bundle().let {
                it.putSerializable("city", city)
                this.arguments = it
            }
        }
    }
}
