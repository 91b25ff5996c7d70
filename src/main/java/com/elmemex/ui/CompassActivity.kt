/*
 * The compass screen. Accelerometer and magnetometer readings are kept as they arrive, and once
 * both exist, the heading turns the dial and sets the degree text and direction label. On each
 * resume, the screen also shows the last known GPS or network position, or a no-location text.
 */
package com.elmemex.ui

import android.content.Context
import android.hardware.Sensor
import android.location.LocationManager
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.measure.R
import kotlinx.android.synthetic.main.activity_compass.*

class CompassActivity : BaseActivity() {
    private var gravity: FloatArray? = null
    private var magnetic: FloatArray? = null

    override fun getLayoutId() = R.layout.activity_compass

    override fun isActionBar() = true

    override fun initView() {
        setTitleText(R.string.compass)
        listenSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD) { e ->
            if (e.sensor.type == Sensor.TYPE_ACCELEROMETER) gravity = e.values.clone() else magnetic = e.values.clone()
            // Nothing updates until both sensors have reported and a rotation matrix can be
            // formed.
            val h = heading(gravity ?: return@listenSensors, magnetic ?: return@listenSensors) ?: return@listenSensors
            // The dial is rotated by the negative heading, so heading 90 gives -90 degrees.
            dial.rotation = -h.toFloat()
            degreeTv.text = getString(R.string.tool_degree, h)
            directionTv.text = directionOf(h)
        }
    }

    override fun onResume() {
        super.onResume()
        val lm = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // runCatching turns a refused location permission (SecurityException) into null, which
        // shows the no-location text.
        val l = runCatching {
            lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        }.getOrNull()
        locationTv.text = if (l == null) getString(R.string.tool_no_location) else getString(R.string.tool_location, l.latitude, l.longitude)
    }
}
