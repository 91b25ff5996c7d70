/*
 * Immutable value pairing a city name with a finished flag.
 */
package com.lorvetro.module.bean.event

data class SpeakEvent(val cityName: String, val isFinish: Boolean)
