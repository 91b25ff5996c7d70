/*
 * A spirit level: each accelerometer reading gives the tilt on the x and y axes, shown as text and
 * as the bubble's offset within the level view.
 */
package com.elmemex.ui

import android.hardware.Sensor
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.measure.R
import kotlinx.android.synthetic.main.activity_horizontal.*

class HorizontalActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_horizontal

    override fun isActionBar() = true

    override fun initView() {
        setTitleText(R.string.level)
        listenSensors(Sensor.TYPE_ACCELEROMETER) { e ->
            val x = tiltOf(e.values[0], e.values)
            val y = tiltOf(e.values[1], e.values)
            tiltTv.text = getString(R.string.tool_tilt, x, y)
            // The bubble rises to the raised edge.
            val r = (level.width - bubble.width) / 2f
            // The offset grows linearly with tilt: 90 degrees reaches r, the edge, and 45 degrees
            // reaches half of r; y is negated because screen y grows downwards.
            bubble.translationX = (x / 90 * r).toFloat()
            bubble.translationY = (-y / 90 * r).toFloat()
        }
    }
}
