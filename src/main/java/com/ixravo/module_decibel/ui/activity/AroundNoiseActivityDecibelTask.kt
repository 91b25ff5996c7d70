package com.ixravo.module_decibel.ui.activity

import com.ixravo.module_decibel.custom.NoiseTest
import java.util.TimerTask
import kotlin.jvm.internal.Ref

class AroundNoiseActivityDecibelTask(val activity: AroundNoiseActivity,
                                     val noiseTest: NoiseTest,
                                     val count: Ref.IntRef): TimerTask() {

    override fun run() {
        // Runs on the Timer thread. Only the UI updates are posted to the main thread.
        val decibel = noiseTest.decibel
        activity.runOnUiThread(AroundNoiseActivityDecibelRunnable(this, decibel))
    }
}
