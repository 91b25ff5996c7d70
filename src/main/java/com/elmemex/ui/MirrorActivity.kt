/*
 * The mirror screen: the front camera's preview under the base action bar, with the camera handled
 * by CameraPreview.
 */
package com.elmemex.ui

import android.hardware.Camera
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.measure.R
import kotlinx.android.synthetic.main.activity_mirror.*

class MirrorActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_mirror

    override fun isActionBar() = true

    override fun initView() {
        setTitleText(R.string.mirror)
        CameraPreview(preview, Camera.CameraInfo.CAMERA_FACING_FRONT)
    }
}
