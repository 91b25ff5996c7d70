package com.lorvetro.module.weatherutil

import java.util.Calendar

object DateUtils {
    /** The calendar at [seconds] since the epoch (the weather service's server_time). */
    fun getCalendar(seconds: String): Calendar = Calendar.getInstance().apply { timeInMillis = seconds.toLong() * 1000 }
}
