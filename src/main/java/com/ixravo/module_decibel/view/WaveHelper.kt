/*
 * A linear, endlessly repeating ValueAnimator drives WaveView.shift from 0 to 1 each second;
 * start, isStart and cancel pass straight through to it.
 */
package com.ixravo.module_decibel.view

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator

/** Moves the wave of [waveView] one wavelength a second until cancelled. */
class WaveHelper(waveView: WaveView) {
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1000
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener { waveView.shift = it.animatedValue as Float }
    }

    fun start() = animator.start()

    fun isStart() = animator.isStarted

    fun cancel() = animator.cancel()
}
