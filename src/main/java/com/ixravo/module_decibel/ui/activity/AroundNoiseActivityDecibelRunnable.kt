/*
 * Handles each sampled decibel value on the UI thread. It counts calls on the shared task, drops
 * the first two, shows the value, and updates the minimum, maximum and running average.
 */
package com.ixravo.module_decibel.ui.activity

import android.widget.TextView
import com.ixravo.module_decibel.R

class AroundNoiseActivityDecibelRunnable(private val task:AroundNoiseActivityDecibelTask,
                                          private val decibel:Float): Runnable {

    override fun run() {
        task.count++
        //第一、二次结果丢弃
        if (task.count <= 2) return
        task.activity.findViewById<TextView>(R.id.currentDecibel).text = task.activity.numberFormat.format(decibel)
        if (decibel < task.activity.minDecibel) task.activity.minDecibel = decibel
        if (decibel > task.activity.maxDecibel) task.activity.maxDecibel = decibel
        // Averages the samples from the third one on: at count 3 the average is the value itself,
        // and at count 4 it is (avg + d)/2.
        task.activity.avgDecibel = (((task.count - 3) * task.activity.avgDecibel) + decibel) / (task.count - 2)

    }
}
