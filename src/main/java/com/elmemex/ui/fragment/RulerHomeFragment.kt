/*
 * Hosts a set of tool buttons and sets up the home-page ad containers. Each button either opens a
 * tool screen directly or first goes through a runtime permission request. The ruler and distance
 * buttons check GetDataUtils.isVip() and GetDataUtils.isAd(), and a non-VIP user for whom isAd()
 * is true is sent to PayActivity instead of the tool. Every camera, microphone or location tool
 * goes through askPermission, which runs the given action only after the permissions are granted.
 * The flashlight toggle keeps its on/off state in isOpen, and on the legacy path it also keeps the
 * open Camera between taps.
 */
package com.elmemex.ui.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import com.elmemex.ad.manager.AdController
import com.elmemex.ad.permission.DefaultRationale
import com.elmemex.ad.permission.PermissionSetting
import com.elmemex.base.baseclass.BaseFragment
import com.elmemex.base.baseclass.ForegroundObserver
import com.elmemex.base.util.IntentUtils
import com.elmemex.base.util.toast
import com.elmemex.measure.R
import com.elmemex.ui.DistanceActivity
import com.elmemex.ui.HorizontalActivity
import com.elmemex.ui.activity.PayActivity
import com.elmemex.ui.activity.RulerActivity
import com.elmemex.utils.GetDataUtils
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import kotlinx.android.synthetic.main.fragment_ruler_home_2.*

class RulerHomeFragment : BaseFragment() {

    // Torch state flipped by each openFlashLight call; both the camera2 and the legacy path read
    // it to choose on or off, so it must match the real torch state.
    var isOpen = false
    // Legacy Camera held only while the torch is on; it is null otherwise, so the next tap opens a
    // fresh one.
    private var torchCamera: Camera? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_ruler_home_2
    }

    override fun initView() {
        rulerBtn.setOnClickListener {
            // VIP users always reach the ruler; non-VIP users reach it only when isAd() is false.
            if (!GetDataUtils.isVip()) {
                if (GetDataUtils.isAd()) {
                    startActivity(Intent(context, PayActivity::class.java))
                } else {
                    IntentUtils.toActivity(context, RulerActivity::class.java)
                }
            } else {
                IntentUtils.toActivity(context, RulerActivity::class.java)
            }

        }

        cycleRulerBtn.setOnClickListener {
            askPermission(arrayOf(Manifest.permission.CAMERA)) {
                cycleRulerAction()
            }
        }

        flashBtn.setOnClickListener {
            openFlashLight()
        }

        dbBtn.setOnClickListener {
            askPermission(arrayOf(Manifest.permission.RECORD_AUDIO)) {
                dbAction()
            }
        }

        compassBtn.setOnClickListener {
            askPermission(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                compassAction()
            }
        }

        gradienterBtn.setOnClickListener {
            IntentUtils.toActivity(context, HorizontalActivity::class.java)
        }

        distanceBtn.setOnClickListener {
            if (!GetDataUtils.isVip()) {
                if (GetDataUtils.isAd()) {
                    startActivity(Intent(context, PayActivity::class.java))
                } else {
                    // Unlike the VIP branch, this path goes through distanceAction rather than
                    // starting DistanceActivity directly.
                    askPermission(arrayOf(Manifest.permission.CAMERA)) {
                        distanceAction()
                    }
                }
            } else {
                askPermission(arrayOf(Manifest.permission.CAMERA)) {
                    IntentUtils.toActivity(context, DistanceActivity::class.java)
                }
            }

        }

        markBtn.setOnClickListener {
            askPermission(arrayOf(Manifest.permission.CAMERA)) {
                markAction()
            }
        }

        mirror.setOnClickListener {
            askPermission(arrayOf(Manifest.permission.CAMERA)) {
                mirrorAction()
            }
        }
        // Skipped when no activity is attached, since the builder needs a non-null activity.
        activity?.let {
            builder = AdController.Builder(it, "home_page")
                 .setContainer(frameLayout)
                 .setBannerContainer(bannerAd)
                   .create()
            builder?.show()
        }



    }

    // Ad controller created in initView; it stays null if no activity was attached at that point.
    private var builder: AdController? = null

    // The hideAd flag is set before the request starts. The method runs only in the onGranted
    // callback. On denial nothing runs, and if any permission is permanently denied, the settings
    // prompt is shown.
    fun askPermission(permission: Array<String>, method: () -> Unit) {
        ForegroundObserver.hideAd = true
        AndPermission.with(this).runtime().permission(permission)
            .onGranted(Action {
                method()
            })
            .onDenied(Action { permissions ->
                if (AndPermission.hasAlwaysDeniedPermission(context!!, permissions)) {
                    PermissionSetting(context).showSetting(permissions)
                }
            })
            .rationale(DefaultRationale())
            .start()
    }

    private fun openFlashLight() {
        // Devices without a flash get a toast and no torch change, so isOpen keeps its value.
        if (!context!!.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            toast(R.string.tips_flash)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //android6.0及以上
            val cameraManager = context!!.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val list = cameraManager.cameraIdList
            var cameraId = "0"
            // Picks the last non-front camera that reports a flash, because later matches
            // overwrite earlier ones. With ids "0" (back, flash) and "1" (front), the result is
            // "0". If no camera qualifies, the default "0" is kept.
            for (id in list) {
                val characteristics = cameraManager.getCameraCharacteristics(id)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                //非前置摄像头
                if (facing != CameraCharacteristics.LENS_FACING_FRONT) {
                    val isFlashAvailable =
                        characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
                    if (isFlashAvailable == true) {
                        cameraId = id
                    }
                }
            }
            //开启手电筒
            if (!isOpen) {
                cameraManager.setTorchMode(cameraId, true)
                isOpen = true
            } else {
                //关闭手电筒
                cameraManager.setTorchMode(cameraId, false)
                isOpen = false
            }
        } else {
            //android6.0以下
            val camera = torchCamera ?: Camera.open()
            val param = camera.parameters
            if (!isOpen) {
                param.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                isOpen = true
            } else {
                param.flashMode = Camera.Parameters.FLASH_MODE_OFF
                isOpen = false
            }
            // The modified parameters take effect only once they are written back to the camera.
            camera.parameters = param
            // The camera stays open while the torch is on; it is released when the torch goes off.
            if (isOpen) {
                torchCamera = camera
                camera.startPreview()
            } else {
                camera.stopPreview()
                camera.release()
                torchCamera = null
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so a change in VIP status made while the fragment was hidden
        // shows when it returns.
        if (GetDataUtils.isVip()){
            gone(bannerAd,frameLayout)
        }else{
            visible(bannerAd,frameLayout)
        }
    }
}
