/*
 * Maps skycon code strings to string resources for display. Day and night variants share one word,
 * and the three haze levels share one. map[code] gives null for any code not listed.
 */
package com.lorvetro.module.base

import com.lorvetro.module.R

object Constants {
    /** Skycon code of the weather service -> its word. */
    val map = mapOf(
        "CLEAR_DAY" to R.string.clear, "CLEAR_NIGHT" to R.string.clear,
        "PARTLY_CLOUDY_DAY" to R.string.partly_cloudy, "PARTLY_CLOUDY_NIGHT" to R.string.partly_cloudy,
        "CLOUDY" to R.string.cloudy, "WIND" to R.string.wind, "FOG" to R.string.fog, "DUST" to R.string.dust, "SAND" to R.string.sand,
        "LIGHT_HAZE" to R.string.haze, "MODERATE_HAZE" to R.string.haze, "HEAVY_HAZE" to R.string.haze,
        "LIGHT_RAIN" to R.string.light_rain, "MODERATE_RAIN" to R.string.moderate_rain,
        "HEAVY_RAIN" to R.string.heavy_rain, "STORM_RAIN" to R.string.storm_rain,
        "LIGHT_SNOW" to R.string.light_snow, "MODERATE_SNOW" to R.string.moderate_snow,
        "HEAVY_SNOW" to R.string.heavy_snow, "STORM_SNOW" to R.string.storm_snow
    )
}
