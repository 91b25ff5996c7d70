/*
 * A protractor over a back-camera preview: each touch sets the arm's angle from the touch point
 * relative to the view's centre and shows it in degrees.
 */
package com.elmemex.ui

import android.hardware.Camera
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.measure.R
import kotlinx.android.synthetic.main.activity_cycle_ruler.*

class CycleRulerActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_cycle_ruler

    override fun isActionBar() = true

    override fun initView() {
        setTitleText(R.string.cycle_ruler)
        CameraPreview(preview, Camera.CameraInfo.CAMERA_FACING_BACK)
        protractor.setOnTouchListener { v, e ->
            val angle = touchAngle(e.x - v.width / 2f, e.y - v.height / 2f)
            arm.rotation = -angle.toFloat()
            angleTv.text = getString(R.string.tool_degree, angle)
            true
        }
    }
}
