package com.elmemex.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.elmemex.base.util.toast
import com.elmemex.measure.R
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlin.math.tan

private val directions = arrayOf("北", "东北", "东", "东南", "南", "西南", "西", "西北")

/** Angle in degrees (0..360, counter-clockwise from the right) of the point (dx, dy) from the centre; y grows downwards. */
fun touchAngle(dx: Float, dy: Float) = (Math.toDegrees(atan2(-dy.toDouble(), dx.toDouble())) + 360) % 360

/** Compass heading in degrees (0..360, 90 = east); null when the readings give no direction. */
fun heading(gravity: FloatArray, magnetic: FloatArray): Double? {
    val r = FloatArray(9)
    if (!SensorManager.getRotationMatrix(r, null, gravity, magnetic)) return null
    return (Math.toDegrees(SensorManager.getOrientation(r, FloatArray(3))[0].toDouble()) + 360) % 360
}

fun directionOf(heading: Double) = directions[((heading + 22.5) / 45).toInt() % 8]

private fun norm(g: FloatArray) = sqrt((g[0] * g[0] + g[1] * g[1] + g[2] * g[2]).toDouble())

/** Tilt in degrees (-90..90) of the axis reading [a] within the accelerometer reading [g]; 0 when level. */
fun tiltOf(a: Float, g: FloatArray) = norm(g).let { if (it == 0.0) 0.0 else Math.toDegrees(asin((a / it).coerceIn(-1.0, 1.0))) }

/** Angle in degrees between the back camera's axis and straight down. */
fun angleFromVertical(g: FloatArray) = norm(g).let { if (it == 0.0) 0.0 else Math.toDegrees(acos((g[2] / it).coerceIn(-1.0, 1.0))) }

/** Ground distance to the point a camera at height [h] sees at [angle] from straight down; null at or above the horizon. */
fun distanceOf(h: Double, angle: Double) = if (angle < 90) h * tan(Math.toRadians(angle)) else null

/** Height of an object whose foot is seen at [foot] and top at [top] degrees from straight down. */
fun heightOf(h: Double, foot: Double, top: Double): Double? {
    val d = distanceOf(h, foot) ?: return null
    return if (top <= foot || top >= 180) null else h + d * tan(Math.toRadians(top - 90))
}

fun Context.meters(v: Double?): String = if (v == null) getString(R.string.tool_out_of_range) else getString(R.string.tool_meters, v)

/** Sends the readings of the sensors [types] to [onEvent] while the activity is resumed. */
fun AppCompatActivity.listenSensors(vararg types: Int, onEvent: (SensorEvent) -> Unit) {
    val sm = applicationContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) = onEvent(event)
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }
    lifecycle.addObserver(LifecycleEventObserver { _, e ->
        if (e == Lifecycle.Event.ON_RESUME) types.forEach { t ->
            sm.getDefaultSensor(t)?.let { sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI) } ?: toast(this, R.string.tool_no_sensor)
        } else if (e == Lifecycle.Event.ON_PAUSE) sm.unregisterListener(listener)
    })
}

/** Shows the preview of the first camera facing [facing] (Camera.CameraInfo.CAMERA_FACING_*) in [view] while its surface lives. */
@Suppress("DEPRECATION")
class CameraPreview(private val view: SurfaceView, private val facing: Int) : SurfaceHolder.Callback {
    private var camera: Camera? = null

    init {
        (view.context as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        view.holder.addCallback(this)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        val info = Camera.CameraInfo()
        camera = try {
            Camera.open((0 until Camera.getNumberOfCameras()).first { Camera.getCameraInfo(it, info); info.facing == facing }).apply {
                // The front camera's preview comes mirrored, as a mirror shows.
                setDisplayOrientation(if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (360 - info.orientation) % 360 else info.orientation)
                setPreviewDisplay(holder)
                startPreview()
            }
        } catch (e: Exception) {
            toast(view.context, R.string.tool_camera_fail)
            null
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.release()
        camera = null
    }
}
