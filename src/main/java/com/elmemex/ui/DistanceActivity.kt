/*
 * A distance finder: with the camera height entered, each accelerometer reading gives the tilt
 * from straight down and the ground distance to where the back camera aims.
 */
package com.elmemex.ui

import android.hardware.Camera
import android.hardware.Sensor
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.measure.R
import kotlinx.android.synthetic.main.activity_distance.*

class DistanceActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_distance

    override fun isActionBar() = true

    override fun initView() {
        setTitleText(R.string.tool_distance)
        CameraPreview(preview, Camera.CameraInfo.CAMERA_FACING_BACK)
        listenSensors(Sensor.TYPE_ACCELEROMETER) { e ->
            val d = heightEt.text.toString().toDoubleOrNull()?.let { distanceOf(it, angleFromVertical(e.values)) }
            distanceTv.text = getString(R.string.tool_distance_is, meters(d))
        }
    }
}
