/*
 * Plain data holders for a location: a serializable city with coordinates, an address that pairs
 * it with a header of weather and air-quality fields, and a weather status.
 */
package com.elmemex.base.bean.locate

import java.io.Serializable

class City(var name: String, var affiliation: String, var latitude: Double, var longitude: Double) : Serializable

class AddressBean {
    var city: City? = null
    var header: HeaderBean? = null
}

class HeaderBean {
    var address: String? = null
    var weather: WeatherStatus? = null
    var currTemp = 0
    var aqi = 0
    var aqiStr: String? = null
    var hourForecast: String? = null
}

class WeatherStatus(val weather: String)
