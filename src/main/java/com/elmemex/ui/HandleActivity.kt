/*
 * Tracks the latest camera tilt from the accelerometer. The single button alternates between two
 * steps: marking the foot stores that tilt and shows the distance, and marking the top computes
 * the height from both tilts and resets for a new object.
 */
package com.elmemex.ui

import android.hardware.Camera
import android.hardware.Sensor
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.measure.R
import kotlinx.android.synthetic.main.activity_handle.*

/** Measures an object's height: mark its foot, then its top, through the crosshair. */
class HandleActivity : BaseActivity() {
    private var angle = 0.0
    // Null means the next press marks the foot.
    private var foot: Double? = null

    override fun getLayoutId() = R.layout.activity_handle

    override fun isActionBar() = true

    override fun initView() {
        setTitleText(R.string.tool_mark)
        CameraPreview(preview, Camera.CameraInfo.CAMERA_FACING_BACK)
        listenSensors(Sensor.TYPE_ACCELEROMETER) { angle = angleFromVertical(it.values) }
        markBtn.setOnClickListener {
            val h = heightEt.text.toString().toDoubleOrNull()
            val f = foot
            if (f == null) {
                foot = angle
                distanceTv.text = getString(R.string.tool_distance_is, meters(h?.let { distanceOf(it, angle) }))
                objectTv.text = ""
                markBtn.setText(R.string.tool_mark_top)
            } else {
                foot = null
                // With height 1.5, foot 45 and top 135, the distance is 1.5 and the height is 1.5
                // + 1.5 × tan 45 = 3.0.
                objectTv.text = getString(R.string.tool_height_is, meters(h?.let { heightOf(it, f, angle) }))
                markBtn.setText(R.string.tool_mark_foot)
            }
        }
    }
}
