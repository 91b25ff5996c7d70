/*
 * Shows a live camera preview while recording ambient sound, updating the current, minimum,
 * maximum and average decibel readings, and lets the user freeze the screen as a picture to save
 * or share. initView reads the camera characteristics, starts the measurement and wires the
 * listeners. The camera opens only once the TextureView reports its surface; openCallBack then
 * picks a preview size and creates the session, and sessionCallback starts a repeating preview
 * request. A Timer drives AroundNoiseActivityDecibelTask, which posts each reading to the UI
 * thread, where the decibel properties are updated. Stopping a test stores the recording in the
 * database once its duration is known; taking a picture stops both the camera and the test until
 * remake restarts them.
 */
package com.ixravo.module_decibel.ui.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.media.MediaPlayer
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.ixravo.module_decibel.R
import com.ixravo.module_decibel.custom.DecibelInfo
import com.ixravo.module_decibel.custom.getDecibelDes
import com.ixravo.module_decibel.custom.NoiseTest
import com.ixravo.module_decibel.dao.DecibelDBManager
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.permission.PermissionUtils
import com.elmemex.base.util.toast
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.NumberFormat
import java.util.Timer

import kotlin.math.abs

/**
 * 周围噪音
 */
class AroundNoiseActivity:BaseActivity() {

    private val cameraManager by lazy {
        getSystemService(Context.CAMERA_SERVICE) as android.hardware.camera2.CameraManager
    }

    /**
     * After initView, this is kept current by the cameraId setter; the initializer of cameraId
     * does not run that setter, so initView must assign it before any camera call.
     */
    private lateinit var cameraCharacteristics: CameraCharacteristics

    //当前的相机ID
    private var cameraId = 0
        set(value)  {
            // Assigning a new id refreshes cameraCharacteristics, so the size lookup in onOpened
            // uses the selected camera.
            field = value
            cameraCharacteristics = cameraManager.getCameraCharacteristics("$field")
        }

    private val childHandler by lazy{
        // Created on first use with the calling thread's looper. The first access comes from
        // initCamera2 on the main thread, so camera and session callbacks are delivered there.
        Handler(Looper.myLooper()!!)
    }

    private var cameraDevice:CameraDevice?=null
    private lateinit var openCallBack: CameraDevice.StateCallback

    private var captureRequestBuilder:CaptureRequest.Builder?=null
    private var surfaceTextureAvailable = false

    private lateinit var sessionCallback: CameraCaptureSession.StateCallback
    private var session:CameraCaptureSession?=null

    /**
     * Assigned in onOpened before the session is created, and used as the target of the preview
     * request in onConfigured, which depends on that order.
     */
    private lateinit var surface: Surface

    private var noiseTest: NoiseTest? = null

    /**
     * Formats readings with exactly one decimal place, e.g. 45 shows as 45.0 and 45.67 as 45.7.
     */
    val numberFormat: NumberFormat = NumberFormat.getNumberInstance().apply {
        minimumFractionDigits = 1
        maximumFractionDigits = 1

    }
    private var timer: Timer? = null
    /**
     * Float.MIN_VALUE is the "no reading yet" sentinel. The setter skips the label update for it,
     * so resetting at the start of a test leaves the previous text shown until the first real
     * reading arrives.
     */
    var maxDecibel: Float = Float.MIN_VALUE
        set(value) {
            field = value
            if (!isFinishing && value != Float.MIN_VALUE) {
                findViewById<TextView>(R.id.maxDecibelValue).text = numberFormat.format(value)
            }
        }
    /**
     * Starts at Float.MAX_VALUE so the first real reading is smaller and replaces it; this
     * sentinel is not displayed either.
     */
    var minDecibel: Float = Float.MAX_VALUE
        set(value) {
            field = value
            if (!isFinishing && value != Float.MAX_VALUE) {
                findViewById<TextView>(R.id.minDecibelValue).text = numberFormat.format(value)
            }
        }
    var avgDecibel: Float = Float.MIN_VALUE
        set(value) {
            field = value
            if (!isFinishing && value != Float.MIN_VALUE) {
                findViewById<TextView>(R.id.averageDecibelValue).text = numberFormat.format(value)
            }
        }

    //录音文件保存目录
    private val dir by lazy {
        // Recordings go to a decibel folder under external storage, created on the first access of
        // this lazy value.
        File(Environment.getExternalStorageDirectory(), "decibel").apply {
            if (!exists()) mkdirs()
        }
    }

    override fun getLayoutId() = R.layout.activity_around_noise

    override fun isActionBar() = false

    override fun initView() {
        // Needed here because the initial value of cameraId does not pass through its setter.
        cameraCharacteristics = cameraManager.getCameraCharacteristics("$cameraId")
        startDecibelTest()
        initListener()

    }

    fun initListener(){


        findViewById<ImageView>(R.id.close).setOnClickListener {
            // Releases the camera before finishing. The running recording is stopped and saved
            // later in onDestroy, because timer is still set at that point.
            closeCamera2()
            finish()
        }

        findViewById<ImageView>(R.id.changeCameraId).setOnClickListener {
            // The current device is closed before the other id is opened; the id toggles between 0
            // and 1.
            closeCamera2()
            cameraId = if (cameraId == 1) 0 else 1
            initCamera2()
        }


        findViewById<ImageView>(R.id.saveImage).setOnClickListener {
            LayoutInflater.from(this).inflate(R.layout.dialog_share_around,null)?.run {
                val  dialog =  BottomSheetDialog(this@AroundNoiseActivity)
                dialog.setContentView(this)

                dialog.show()


                this.findViewById<View>(R.id.saveImageToAlbum).setOnClickListener {
                    // saveToAlbum and the dismiss run inside the callback passed to
                    // PermissionUtils.askPermission, not directly on click.
                    PermissionUtils.askPermission(this@AroundNoiseActivity,"为了将图片保存到相册，您需要开启存储权限",arrayOf("android.permission.MANAGE_EXTERNAL_STORAGE")){
                        saveToAlbum()

                        dialog.dismiss()
                    }


                }

                this.findViewById<View>(R.id.shareImage).setOnClickListener {
                    // Each share writes a fresh JPEG to the cache directory and exposes it through
                    // the FileProvider registered under the package name plus .provider; the
                    // read-URI flag lets the receiving app open it.
                    val uri = FileProvider.getUriForFile(this@AroundNoiseActivity, "$packageName.provider", getSharePic())
                    startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("image/jpeg")
                        .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null))

                    dialog.dismiss()
                }

                this.findViewById<View>(R.id.cancel).setOnClickListener {
                    dialog.dismiss()
                }

            }

        }

        findViewById<ImageView>(R.id.takePicture).setOnClickListener {
            // Stops preview and measurement together, and the test's recording is saved. Both
            // switchers flip to their other child, and remake flips them back.
            closeCamera2()
            stopDecibelTest()
            findViewById<ViewSwitcher>(R.id.takePictureSwitcher).showNext()
            findViewById<ViewSwitcher>(R.id.rightSwitcher).showNext()
        }

        findViewById<ImageView>(R.id.remake).setOnClickListener {
            // Reopens the camera on the existing surface and starts a new recording with reset
            // statistics.
            initCamera2()
            startDecibelTest()
            findViewById<ViewSwitcher>(R.id.takePictureSwitcher).showNext()
            findViewById<ViewSwitcher>(R.id.rightSwitcher).showNext()
        }


        findViewById<TextureView>(R.id.aroundTextureView).run{
            this.surfaceTextureListener = object:TextureView.SurfaceTextureListener{
                override fun onSurfaceTextureAvailable(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {
                    surfaceTextureAvailable = true

                    // The camera opens only once the preview surface exists, because onOpened
                    // needs its SurfaceTexture.
                    initCamera2()
                }

                override fun onSurfaceTextureSizeChanged(
                    surface: SurfaceTexture,
                    width: Int,
                    height: Int
                ) {

                }

                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {

                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

                }

            }
        }




        openCallBack = object: CameraDevice.StateCallback(){
            override fun onOpened(cameraDevice: CameraDevice) {

                this@AroundNoiseActivity.cameraDevice = cameraDevice

                val st = findViewById<TextureView>(R.id.aroundTextureView).surfaceTexture

                // These are the preview sizes supported by the current camera. If they are null, a
                // toast is shown and no session is created.
                val outputSizes = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)?.getOutputSizes(SurfaceTexture::class.java)?.toList()

                if (outputSizes == null) {
                    Toast.makeText(this@AroundNoiseActivity, R.string.openCameraFail,Toast.LENGTH_SHORT).show()
                    return
                }
                // 选择宽高比与预览控件最接近的输出尺寸
                val size = outputSizes.run {
                    // Each size is compared as height/width against the view's width/height. For
                    // example, a 1080x1920 view gives 0.5625, and a 1920x1080 output gives
                    // 1080/1920 = 0.5625, a difference of 0.
                    val viewAspect = findViewById<TextureView>(R.id.aroundTextureView).width.toFloat() / findViewById<TextureView>(R.id.aroundTextureView).height
                    this.map {
                        it.height.toFloat() / it.width - viewAspect
                    }
                }.run{
                    this.map { abs(it) }.run {
                        // The first size with the smallest absolute difference wins. An empty list
                        // gives index -1, getOrNull then yields null, and no buffer size or
                        // transform is applied.
                        val min = this.minOrNull()
                        if (min != null) {
                            this.indexOf(min)
                        }else{
                            -1
                        }

                    }
                }.run {
                    outputSizes.getOrNull(this)
                }

                if (size != null) {
                    // The buffer size is set before the Surface and the session are created from
                    // this texture.
                    st?.setDefaultBufferSize(size.width,size.height)

                    configureTextureViewTransform(findViewById<TextureView>(R.id.aroundTextureView).width,findViewById<TextureView>(R.id.aroundTextureView).height,size)

                    Log.e(this@AroundNoiseActivity.javaClass.simpleName,"size:$size")
                }
                Log.e(this@AroundNoiseActivity.javaClass.simpleName,"outputSizes:$outputSizes")

                surface = Surface(st)

                try {
                    // The session reports to sessionCallback on childHandler; any exception thrown
                    // here is only printed.
                    this@AroundNoiseActivity.cameraDevice?.createCaptureSession(listOf(surface),sessionCallback, childHandler)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onDisconnected(cameraDevice: CameraDevice) {

            }

            override fun onError(cameraDevice: CameraDevice, p1: Int) {

            }


        }

        sessionCallback = object:CameraCaptureSession.StateCallback(){
            override fun onConfigured(session: CameraCaptureSession) {
                this@AroundNoiseActivity.session = session
                try {
                    // Builds a preview request with continuous autofocus against the stored
                    // surface and repeats it until the session closes. If the builder cannot be
                    // created, no preview starts.
                    captureRequestBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                } catch (e: Exception) {
                    e.printStackTrace()
                    return
                }

                captureRequestBuilder?.addTarget(surface)//设置预览的屏幕
                captureRequestBuilder?.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)

                val request = captureRequestBuilder?.build()

                if (request != null) {
                    this@AroundNoiseActivity.session?.setRepeatingRequest(request,null, childHandler)
                }



            }

            override fun onConfigureFailed(p0: CameraCaptureSession) {

            }

            override fun onClosed(session: CameraCaptureSession) {
                super.onClosed(session)
            }

        }


    }

    private fun configureTextureViewTransform(viewWidth:Int,viewHeight:Int,mPreviewSize:Size) {
        if (null == findViewById<TextureView>(R.id.aroundTextureView)) {
            return
        }
        // The display rotation decides the mapping. For ROTATION_90 or ROTATION_270, the view rect
        // is mapped onto a buffer rect that has the preview's width and height swapped and is
        // centred on the view. It is then scaled by the larger ratio so the preview fills the
        // view, and rotated by 90*(rotation-2): -90 degrees for ROTATION_90 (value 1) and 90 for
        // ROTATION_270 (value 3). ROTATION_180 only rotates by 180 degrees, and ROTATION_0 keeps
        // the identity matrix.
        val rotation = windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val bufferRect = RectF(0f, 0f, mPreviewSize.height.toFloat(), mPreviewSize.width
            .toFloat()
        )
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            val scale = Math.max(
                viewHeight.toFloat() / mPreviewSize.height,
                viewWidth.toFloat() / mPreviewSize.width
            )
            matrix.postScale(scale, scale, centerX, centerY)
            matrix.postRotate(90 * (rotation - 2).toFloat(), centerX, centerY)
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180f, centerX, centerY)
        }
        findViewById<TextureView>(R.id.aroundTextureView).setTransform(matrix)
    }



    private fun initCamera2(){
        // Without the camera permission nothing is opened and only a toast is shown; the
        // permission is not requested here.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(this,"打开相机失败，没有相机权限",Toast.LENGTH_SHORT).show()
            return
        }

        // Opening is asynchronous; openCallBack.onOpened continues the setup on childHandler.
        cameraManager.openCamera("$cameraId", openCallBack,childHandler)
    }

    /**
     * 保存到相册
     */
     fun saveToAlbum() {
        // Renders a fresh picture into the cache, copies it in 1 KB chunks into DCIM/Camera under
        // external storage with a .jpg suffix, then deletes the cache copy. Success is judged only
        // by the target existing with a non-zero length.
        val shareFile = getSharePic()
        val saveFileDir = File(Environment.getExternalStorageDirectory(),"${Environment.DIRECTORY_DCIM}${File.separator}Camera")

        if (!saveFileDir.exists()) saveFileDir.mkdirs()

        val saveFile = File(saveFileDir,"${shareFile.name}.jpg")
        if (!saveFile.exists()) saveFile.createNewFile()

        //保存到相册
        val outputStream = FileOutputStream(saveFile)
        val inputStream = FileInputStream(shareFile)

        val buf = ByteArray(1024)

        var len = inputStream.read(buf)
        while (len != -1 ){
            outputStream.write(buf,0,len)
            len = inputStream.read(buf)
        }

        inputStream.close()
        outputStream.close()
        //删除缓存文件
        shareFile.delete()

        if (saveFile.exists() && saveFile.length() > 0){
            toast(this,"保存成功")
        }else{
            toast(this,"保存失败")
        }
    }


    fun getSharePic(): File {
        // Named by the current time in milliseconds, with no extension; an existing file of that
        // name is replaced.
        val file = File(this.cacheDir,"${System.currentTimeMillis()}")
        if (!this.cacheDir.exists()) {
            this.cacheDir.mkdirs()

        }
        if (file.exists()) file.delete()
        file.createNewFile()


        // The camera frame is read from the TextureView at the view's size. The topView overlay is
        // drawn into its own bitmap and painted onto the frame at the origin, so the two line up
        // only when topView shares the TextureView's top-left corner.
        val picture = findViewById<TextureView>(R.id.aroundTextureView).run {
            Bitmap.createBitmap(this.width,this.height,Bitmap.Config.ARGB_8888)
        }.apply {
            findViewById<TextureView>(R.id.aroundTextureView).getBitmap(this)


        }.let { textureBitmap ->


            findViewById<ConstraintLayout>(R.id.topView).run {
                Bitmap.createBitmap(this.width,this.height,Bitmap.Config.ARGB_8888)
            }

            .apply {
                val canvas = Canvas(this)
                findViewById<ConstraintLayout>(R.id.topView).draw(canvas)
            }.let {topBitmap ->
                Canvas(textureBitmap).drawBitmap(topBitmap,0f,0f, Paint())
                textureBitmap
            }


        }

        val outputStream = FileOutputStream(file)

        // Written as JPEG at quality 100; the returned file is left for the caller to share or
        // copy.
        picture.compress(Bitmap.CompressFormat.JPEG,100,outputStream)
        outputStream.close()

        return file
    }


    private fun closeCamera2(){
        // The session is closed before the device; either may be null if the camera never opened.
        session?.close()
        cameraDevice?.close()
    }

    override fun onDestroy() {
        closeCamera2()
        // Stops only a test that is still running. After takePicture, timer is already null, so
        // that recording is not stopped and stored a second time.
        if(timer != null) stopDecibelTest()
        super.onDestroy()
    }


    private fun startDecibelTest(){

       // A new Timer is created for each test, because a cancelled Timer cannot schedule tasks
       // again.
       timer = Timer()

        //初始化录音数据
        maxDecibel = Float.MIN_VALUE
        minDecibel = Float.MAX_VALUE
        avgDecibel = Float.MIN_VALUE

        // Names the recording by timestamp. On a clash the suffix is appended cumulatively, e.g.
        // 123, then 123(1), then 123(1)(2).
        var fileName = "${System.currentTimeMillis()}"
        var file = File(dir, fileName)

        var index = 0
        while (file.exists()){
            index++
            fileName += "($index)"
            file = File(dir,fileName)
        }
        if (!file.exists()) file.createNewFile()

        val test = NoiseTest(file)
        noiseTest = test
        // If recording cannot start, stopDecibelTest cancels the timer and cleans up before the
        // toast.
        if (!test.startRecording()){
            stopDecibelTest()
            toast(this,"录音失败")
            return
        }

        // 每100毫秒计算一次分贝值
        timer?.schedule(AroundNoiseActivityDecibelTask(this,test), 100, 100)


    }

    private fun stopDecibelTest(){

        // Sampling stops first, so no further readings change the statistics written to the
        // database row.
        timer?.cancel()
        timer = null
        noiseTest?.stopRecording()
        var file: File ?= null
        var des: String ?= null
        noiseTest?.let { noiseTest ->
            file = noiseTest.file
            des = getDecibelDes(this.avgDecibel)
        }
        // Nothing is stored if no test was ever created.
        if (file == null || des == null) return

        var mydur = 0
        // The recording's duration comes from preparing a MediaPlayer asynchronously. The player
        // is released in the prepared callback, or in the catch if setup throws.
        with(MediaPlayer()) {
            try {
                setDataSource(file?.absolutePath)
                prepareAsync()
                setOnPreparedListener { mediaPlayer ->
                    mydur = mediaPlayer.duration
                    mediaPlayer.release()

                    // Recordings shorter than 500 ms are not stored. The start time is taken as
                    // now minus the duration, so a 3000 ms clip finished at time T is stored as
                    // starting at T-3000. The label numbers the row as the current item count plus
                    // one.
                    if (mydur < 500){
                        return@setOnPreparedListener
                    }
                    //插入数据库
                    DecibelDBManager.getInstance().insert(
                        DecibelInfo(
                            minDecibel,
                            maxDecibel,
                            avgDecibel,
                            file!!.absolutePath,
                            des!!,
                            "备注${DecibelDBManager.getInstance().itemCount + 1}",
                            System.currentTimeMillis() - mydur,
                            mydur.toLong()
                        )
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                release()
            }
        }

    }
}
