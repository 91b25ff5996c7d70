/*
 * Process-wide values: a main-thread Handler, the channel sent with config requests, and the
 * Application fields that BaseApplication fills.
 */
package com.elmemex.base

import android.app.Application
import android.os.Handler
import android.os.Looper

object BaseConstant {
    val mainHandler = Handler(Looper.getMainLooper())
    var channel = "official"
    lateinit var application: Application
    lateinit var packageName: String
}
