/*
 * Shows weather for the device's location. onCreate turns the last known location into a City,
 * named through a Geocoder, and hosts a WeatherFragment for it as the whole content; startLocation
 * repeats the lookup and passes the new City to the fragment. stopOther records the speaking city
 * and posts SpeakEvent(city, false). When an utterance ends or fails, Speaker posts that recorded
 * city with true. The speaker is shut down in onDestroy.
 */
package com.lorvetro.module.ui.activity

import android.location.Geocoder
import android.location.LocationManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.elmemex.base.bean.locate.City
import com.lorvetro.module.R
import com.lorvetro.module.bean.event.SpeakEvent
import com.lorvetro.module.ui.fragment.WeatherFragment
import org.greenrobot.eventbus.EventBus
import java.util.Locale

/** Weather page: locates through the last known location and shows its weather in a WeatherFragment. */
class WeatherActivity : AppCompatActivity() {
    lateinit var speaker: Speaker
    private lateinit var fragment: WeatherFragment
    private var speakingCity = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        speaker = Speaker()
        fragment = WeatherFragment.newInstance(locate())
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
    }

    private fun locate(): City {
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Takes the freshest fix across enabled providers by its time. With no fix, or a
        // SecurityException when permission is missing, it returns the fallback City at 0.0, 0.0.
        val location = try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        } ?: return City("定位失败", "定位失败", 0.0, 0.0)
        // Two decimals in US locale keep a dot as the separator, e.g. 31.23,121.47. This is the
        // name and affiliation when the geocoder gives nothing.
        val place = String.format(Locale.US, "%.2f,%.2f", location.latitude, location.longitude)
        val address = runCatching { Geocoder(this, Locale.CHINA).getFromLocation(location.latitude, location.longitude, 1)?.firstOrNull() }.getOrNull()
        val name = address?.locality ?: address?.subAdminArea ?: place
        // Joins only the present admin area, locality and sub-locality with spaces.
        val affiliation = address?.let { listOfNotNull(it.adminArea, it.locality, it.subLocality).joinToString(" ") } ?: place
        return City(name, affiliation, location.latitude, location.longitude)
    }

    fun startLocation() = fragment.updateLocateWeather(locate())

    fun stopOther(cityName: String) {
        speakingCity = cityName
        EventBus.getDefault().post(SpeakEvent(cityName, false))
    }

    fun setToolBarAlpha(alpha: Float) {
        findViewById<View>(R.id.title_bar)?.alpha = alpha
    }

    override fun onDestroy() {
        speaker.shutdown()
        super.onDestroy()
    }

    /** Speaks through the system TextToSpeech; when an utterance ends it posts SpeakEvent(city, true). */
    inner class Speaker : UtteranceProgressListener() {
        private val tts = TextToSpeech(this@WeatherActivity) {}.also { it.setOnUtteranceProgressListener(this) }

        fun speak(text: String) = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "weather")

        fun stop() = tts.stop()

        fun shutdown() = tts.shutdown()

        override fun onStart(utteranceId: String?) {}

        override fun onDone(utteranceId: String?) = EventBus.getDefault().post(SpeakEvent(speakingCity, true))

        override fun onError(utteranceId: String?) = onDone(utteranceId)
    }
}
