/*
 * A timer task that reads the current decibel value on the timer thread and posts it to the UI
 * thread. It also holds the sample count shared by every runnable it creates.
 */
package com.ixravo.module_decibel.ui.activity

import com.ixravo.module_decibel.custom.NoiseTest
import java.util.TimerTask

class AroundNoiseActivityDecibelTask(val activity: AroundNoiseActivity,
                                     val noiseTest: NoiseTest): TimerTask() {

    var count = 0

    override fun run() {
        val decibel = noiseTest.decibel
        activity.runOnUiThread(AroundNoiseActivityDecibelRunnable(this, decibel))
    }
}
