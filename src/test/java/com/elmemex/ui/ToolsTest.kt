/*
 * Opens each measuring tool from its button on the tools tab and checks what it shows for known
 * camera, sensor and location input. It then checks the pure angle, direction, tilt, distance and
 * height functions directly. setUp grants camera and location permissions, registers one
 * accelerometer and one magnetometer with the shadow SensorManager, and lists a back camera as id
 * 0 and a front camera as id 1. A test builds the tool with open, brings up its preview with
 * surfaceUp when it uses the camera, then pushes readings with feed or tilt.
 */
package com.elmemex.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.hardware.Camera
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.elmemex.base.util.SPUtil
import com.elmemex.click
import com.elmemex.measure.R
import com.elmemex.awaitStarted
import com.elmemex.ui.activity.RulerHomeTabActivity
import com.elmemex.ui.fragment.RulerHomeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class ToolsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the app's SensorManager; feed sends each event through it to every listener
     * registered there.
     */
    private val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    private val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        sensors.addSensor(accel)
        sensors.addSensor(magnet)
        ShadowCamera.clearCameraInfo()
        // The list index becomes the camera id: back is 0 with orientation 90, front is 1 with
        // 270, and surfaceUp's return value is checked against these.
        listOf(Camera.CameraInfo.CAMERA_FACING_BACK to 90, Camera.CameraInfo.CAMERA_FACING_FRONT to 270).forEachIndexed { i, (f, o) ->
            ShadowCamera.addCameraInfo(i, Camera.CameraInfo().apply { facing = f; orientation = o })
        }
    }

    /**
     * Maps a tool class to the tools-tab button that starts it; getValue fails the test for any
     * class not listed here.
     */
    private val buttons: Map<Class<*>, Int> = mapOf(CycleRulerActivity::class.java to R.id.cycleRulerBtn, CompassActivity::class.java to R.id.compassBtn,
        HorizontalActivity::class.java to R.id.gradienterBtn, DistanceActivity::class.java to R.id.distanceBtn,
        HandleActivity::class.java to R.id.markBtn, MirrorActivity::class.java to R.id.mirror)

    /** Opens a tool screen from its button on the tools tab, the permission granted (VIP: the distance button asks others to pay first). */
    private fun <T : Activity> open(cls: Class<T>): T {
        SPUtil.getInstance().putBoolean("isvip", true)
        val home = Robolectric.buildActivity(RulerHomeTabActivity::class.java).setup().get()
        // The buttons belong to RulerHomeFragment's view, so the click goes through that fragment
        // rather than the activity.
        home.supportFragmentManager.fragments.first { it is RulerHomeFragment }.requireView().click(buttons.getValue(cls))
        val intent = awaitStarted()
        assertEquals(cls.name, intent.component!!.className)
        // Building from the started intent hands the tool whatever extras the tab put on it.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The preview's surface appears; returns the id of the camera then opened. */
    private fun surfaceUp(a: Activity): Int {
        val holder = shadowOf(a.findViewById<SurfaceView>(R.id.preview)).fakeSurfaceHolder
        // Iterates over a copy, so callbacks added or removed during surfaceCreated do not disturb
        // the loop.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        return ShadowCamera.getLastOpenedCameraId()
    }

    private fun feed(s: Sensor, vararg v: Float) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(v).setTimestamp(1).build())

    /** The phone's back camera looks [deg] degrees away from straight down. */
    private fun tilt(deg: Double) = Math.toRadians(deg).let { feed(accel, 0f, (9.81 * sin(it)).toFloat(), (9.81 * cos(it)).toFloat()) }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun protractorShowsTheArmsAngle() {
        val a = open(CycleRulerActivity::class.java)
        assertEquals(0, surfaceUp(a))
        val p = a.findViewById<View>(R.id.protractor)
        // A move 100 px straight above the view's centre must read 90.0°, matching touchAngle(0,
        // -10) = 90 below, since screen y grows downward.
        p.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, p.width / 2f, p.height / 2f - 100, 0))
        assertEquals("90.0°", a.text(R.id.angleTv))
    }

    @Test
    fun compassShowsHeadingDirectionAndLocation() {
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location("gps").apply { latitude = 30.25; longitude = 120.5 })
        val a = open(CompassActivity::class.java)
        feed(accel, 0f, 0f, 9.81f)
        // With gravity along +z, this field is expected to give heading 90.0°, which is named
        // east.
        feed(magnet, -30f, 0f, -30f)
        assertEquals("90.0°", a.text(R.id.degreeTv))
        assertEquals("东", a.text(R.id.directionTv))
        // Coordinates come from the last known GPS fix, printed to four decimals.
        assertEquals("纬度 30.2500，经度 120.5000", a.text(R.id.locationTv))
    }

    @Test
    fun levelShowsTiltAndMovesTheBubble() {
        val a = open(HorizontalActivity::class.java)
        // 9.81·sin 30° = 4.905 and 9.81·cos 30° ≈ 8.496, so the level reads a 30° tilt on X and
        // none on Y.
        feed(accel, 4.905f, 0f, 8.496f)
        assertEquals("X：30.0°，Y：0.0°", a.text(R.id.tiltTv))
        assertTrue(a.findViewById<View>(R.id.bubble).translationX > 0)
    }

    @Test
    fun distanceIsHeightTimesTangentOfTilt() {
        val a = open(DistanceActivity::class.java)
        assertEquals(0, surfaceUp(a))
        assertEquals("1.5", a.text(R.id.heightEt))
        tilt(45.0)
        // The default height of 1.5 at 45° gives 1.5 · tan 45° = 1.50.
        assertEquals("距离：1.50 米", a.text(R.id.distanceTv))
    }

    @Test
    fun markFootThenTopGivesDistanceAndHeight() {
        val a = open(HandleActivity::class.java)
        assertEquals(0, surfaceUp(a))
        a.findViewById<TextView>(R.id.heightEt).text = "2"
        // Foot at 45° with height 2 gives 2 · tan 45° = 2.00 m. The top at 135° is 45° above
        // level, and the expected 4.00 m equals 2 + 2 · tan 45°.
        tilt(45.0)
        a.findViewById<View>(R.id.markBtn).performClick()
        tilt(135.0)
        a.findViewById<View>(R.id.markBtn).performClick()
        assertEquals("距离：2.00 米", a.text(R.id.distanceTv))
        assertEquals("高度：4.00 米", a.text(R.id.objectTv))
    }

    @Test
    fun mirrorShowsTheFrontCamera() {
        assertEquals(1, surfaceUp(open(MirrorActivity::class.java)))
    }

    @Test
    fun noCameraIsToldNotThrown() {
        // With no camera listed, the mirror must show a toast instead of throwing.
        ShadowCamera.clearCameraInfo()
        surfaceUp(open(MirrorActivity::class.java))
        assertEquals("无法打开相机", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun angleAndDirectionRules() {
        assertEquals(0.0, touchAngle(10f, 0f), 1e-9)
        assertEquals(90.0, touchAngle(0f, -10f), 1e-9)
        assertEquals(180.0, touchAngle(-10f, 0f), 1e-9)
        assertEquals(270.0, touchAngle(0f, 10f), 1e-9)
        // Sector edges fall on 22.5°: 22.4 is still north and 22.5 is north-east, and from 337.5
        // the direction wraps back to north.
        assertEquals(listOf("北", "北", "东北", "东", "南", "西北", "北"), listOf(0.0, 22.4, 22.5, 90.0, 180.0, 337.4, 337.5).map { directionOf(it) })
        // An all-zero gravity reading gives no heading.
        assertNull(heading(floatArrayOf(0f, 0f, 0f), floatArrayOf(-30f, 0f, -30f)))
    }

    @Test
    fun tiltDistanceAndHeightRules() {
        assertEquals(0.0, tiltOf(0f, floatArrayOf(0f, 0f, 0f)), 1e-9)
        assertEquals(-90.0, tiltOf(-9.81f, floatArrayOf(-9.81f, 0f, 0f)), 1e-9)
        assertEquals(0.0, angleFromVertical(floatArrayOf(0f, 0f, 9.81f)), 1e-9)
        assertEquals(0.0, distanceOf(1.5, 0.0)!!, 1e-9)
        // At 0° (straight down) the distance is 0. At 90° the line of sight is level, tan 90° has
        // no finite value, and the result is null.
        assertNull(distanceOf(1.5, 90.0))
        assertEquals(1.5, heightOf(1.5, 45.0, 90.0)!!, 1e-9)
        // Null when the top angle is not above the foot angle, when it reaches 180°, or when the
        // foot is at 90°.
        assertNull(heightOf(1.5, 45.0, 45.0))
        assertNull(heightOf(1.5, 45.0, 180.0))
        assertNull(heightOf(1.5, 90.0, 120.0))
    }
}
