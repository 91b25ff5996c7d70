/*
 * Home screen of the measuring tools: initView wires each button to open a tool screen, and tools
 * needing the camera, microphone or location go through PermissionUtils.askPermission, with the
 * screen launch passed as its callback. The flash button instead toggles the torch in place, and
 * isOpen carries the on/off state between taps. From Android M the torch goes through
 * CameraManager.setTorchMode. On older releases a legacy Camera is opened and kept in torchCamera
 * for as long as the torch is lit. Analytics calls are paired in onResume and onPause, and the
 * back key opens an exit dialog.
 */
package com.elmemex.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager.FEATURE_CAMERA_FLASH
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build

import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.IntentUtils
import com.elmemex.base.util.permission.PermissionUtils
import com.elmemex.base.util.toast
import com.elmemex.measure.R
import com.elmemex.ui.activity.RulerActivity
import com.elmemex.widget.ExitDialog
import com.umeng.analytics.MobclickAgent

import kotlinx.android.synthetic.main.activity_ruler_home.*

class RulerHomeActivity : BaseActivity() {

    private val REQUEST_PERMISSION_CODE = 303
    // Whether the torch was last switched on by openFlashLight; both the camera2 and legacy
    // branches read and flip it, so it decides which way the next tap goes.
    var isOpen = false
    @Suppress("DEPRECATION")
    private var torchCamera: Camera? = null

    override fun getLayoutId(): Int = R.layout.activity_ruler_home

    override fun initView() {
        setShowBackImg(false)
        setTitleText("测量工具")
        setActionBarRightIcon(R.drawable.menu){
            IntentUtils.toActivity(this, OtherToolsActivity::class.java)
        }
        rulerBtn.setOnClickListener { IntentUtils.toActivity(this, RulerActivity::class.java) }
        cycleRulerBtn.setOnClickListener {
            PermissionUtils.askPermission(this,"我们将向您申请相机权限，该功能需要调用摄像头来获取当前场景信息", arrayOf(Manifest.permission.CAMERA)){
                IntentUtils.toActivity(this, CycleRulerActivity::class.java)
            }
        }
        flashBtn.setOnClickListener{ openFlashLight() }
        dbBtn.setOnClickListener { PermissionUtils.askPermission(this,"我们将向您申请录音权限，该功能需要调用麦克风来获取当前场景中的声音", arrayOf(Manifest.permission.RECORD_AUDIO)){
            IntentUtils.toActivity(this, SoundActivity::class.java)
        } }
        compassBtn.setOnClickListener { PermissionUtils.askPermission(this,"我们将向您申请位置权限，该功能需要获取当前位置信息", arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)){
            IntentUtils.toActivity(this, CompassActivity::class.java)
        } }
        gradienterBtn.setOnClickListener { IntentUtils.toActivity(this, HorizontalActivity::class.java) }
        distanceBtn.setOnClickListener { PermissionUtils.askPermission(this,"我们将向您申请相机权限，该功能需要调用摄像头来获取当前场景信息", arrayOf(Manifest.permission.CAMERA)){
            IntentUtils.toActivity(this, DistanceActivity::class.java)
        } }
        markBtn.setOnClickListener { PermissionUtils.askPermission(this,"我们将向您申请相机权限，该功能需要调用摄像头来获取当前场景信息", arrayOf(Manifest.permission.CAMERA)){
            IntentUtils.toActivity(this, HandleActivity::class.java)
        } }
    }

    private fun openFlashLight() {
        // A device without any flash stops here with a toast, before any camera is touched.
        val hasFlash = packageManager.hasSystemFeature(FEATURE_CAMERA_FLASH);
        if (!hasFlash) {
            toast(this, "当前手机不支持闪光灯")
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Fallback id used when no camera passes the scan below.
            var cameraId: String = "0"
            val cameraIdList = cameraManager.cameraIdList
            // There is no break, so the last matching id wins: with "0" back-facing with flash,
            // "1" front and "2" back-facing with flash, the torch goes to "2". A camera whose
            // facing is null also passes the front check.
            for (id in cameraIdList) {
                val characteristics = cameraManager.getCameraCharacteristics(id)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                // any camera that is not front-facing and has a flash unit
                if (facing != CameraCharacteristics.LENS_FACING_FRONT) {
                    if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true) {
                        cameraId = id
                    }
                }
            }
            if (!isOpen) {
                cameraManager.setTorchMode(cameraId, true)
                isOpen = true
            } else {
                cameraManager.setTorchMode(cameraId, false)
                isOpen = false
            }
        } else {
            @Suppress("DEPRECATION")
            val camera = torchCamera ?: Camera.open()
            @Suppress("DEPRECATION")
            val params = camera.parameters
            if (!isOpen) {
                isOpen = true
                @Suppress("DEPRECATION")
                params.flashMode = Camera.Parameters.FLASH_MODE_TORCH
            } else {
                isOpen = false
                @Suppress("DEPRECATION")
                params.flashMode = Camera.Parameters.FLASH_MODE_OFF
            }
            camera.parameters = params
            // The camera stays open while the torch is on; it is released when the torch goes off.
            if (isOpen) {
                torchCamera = camera
                camera.startPreview()
            } else {
                camera.stopPreview()
                // Releasing here frees the camera for other users, including the camera-based
                // tools launched from this screen.
                camera.release()
                torchCamera = null
            }
        }
    }

    override fun isActionBar(): Boolean = true

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    // Back does not call super, so leaving this screen goes through ExitDialog rather than
    // finishing directly.
    override fun onBackPressed() {
        ExitDialog(this).show()
    }
}
