/*
 * Robolectric tests of the measuring tools: tab switching and exit confirmation, the paid ruler
 * and its calibration, the flashlight on both homes, the decibel meter under the MicRecorder
 * shadow, and the older home's tool buttons and more screen. Shared helpers read the last started
 * activity and send a single move touch to a view. Activities are built from started intents by
 * hand, and results are passed back the way the system would.
 */
package com.elmemex.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.elmemex.awaitAdConfig
import com.elmemex.awaitStarted
import com.elmemex.base.util.SPUtil
import com.elmemex.click
import com.elmemex.follow
import com.elmemex.latestDialog
import com.elmemex.measure.R
import com.elmemex.nextStarted
import com.elmemex.press
import com.elmemex.setting.SettingLinkConfig
import com.elmemex.text
import com.elmemex.toastText
import com.elmemex.ui.activity.CalibrationActivity
import com.elmemex.ui.activity.PayActivity
import com.elmemex.ui.activity.RulerActivity
import com.elmemex.ui.activity.RulerHomeTabActivity
import com.elmemex.ui.activity.FeedBackActivity
import com.elmemex.ui.fragment.RulerHomeFragment
import com.elmemex.waitFor
import com.elmemex.widget.SoundDiscView3
import com.ixravo.module_decibel.Mic
import com.ixravo.module_decibel.MicRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowContextImpl
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MicRecorder::class])
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built on first use, so a test can set preferences or shadows before the home exists.
     */
    private val home by lazy { Robolectric.buildActivity(RulerHomeTabActivity::class.java).setup().get() }
    /**
     * Root view of the tools fragment, looked up again on each access.
     */
    private val tools get() = home.supportFragmentManager.fragments.first { it is RulerHomeFragment }.requireView()

    private fun started() = nextStarted()?.component?.className

    /**
     * One ACTION_MOVE at (x, 10) with down time 0.
     */
    private fun View.drag(x: Float) = dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 10f, 0))

    @Test
    fun tabsSwitchPagesAndBackAsksBeforeExit() {
        val pager = home.findViewById<ViewPager>(R.id.viewPager)
        val tabs = listOf(R.id.tools, R.id.fenbei, R.id.me)
        fun selected() = tabs.filter { home.findViewById<View>(it).isSelected }
        assertEquals(listOf(R.id.tools), selected())
        for ((page, tab) in listOf(1 to R.id.fenbei, 2 to R.id.me, 0 to R.id.tools)) {
            home.click(tab)
            assertEquals(page, pager.currentItem)
            assertEquals(listOf(tab), selected())
        }
        // Paging without a tab click is expected to move the selection as well.
        pager.setCurrentItem(1, false)
        assertEquals(listOf(R.id.fenbei), selected())
        // Back asks first; the dialog's button1 confirms the exit.
        home.onBackPressed()
        assertFalse(home.isFinishing)
        latestDialog().press(android.R.id.button1)
        assertTrue(home.isFinishing)
    }

    @Test
    fun rulerMeasuresAndKeepsItsCalibration() {
        awaitAdConfig()
        tools.click(R.id.rulerBtn)
        // Without VIP the ruler button opens the pay screen.
        assertEquals(PayActivity::class.java.name, started())
        SPUtil.getInstance().putBoolean("isvip", true)
        tools.click(R.id.rulerBtn)
        val ruler = follow<RulerActivity>()
        val rule = ruler.findViewById<View>(R.id.scroll_dividing_rule_view)
        // Pixels in one centimetre at this density; the drags below are measured in these units.
        val cm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10f, app.resources.displayMetrics)
        // A 12.5 cm drag reads 12.5. Continue keeps that total, so the next 2 cm makes 14.5, and
        // reset returns to 0.
        rule.drag(12.5f * cm)
        assertEquals(" 12.5CM", ruler.text(R.id.resultBtn))
        ruler.click(R.id.continueBtn)
        rule.drag(2f * cm)
        assertEquals(" 14.5CM", ruler.text(R.id.resultBtn))
        ruler.click(R.id.resetBtn)
        assertEquals("  0.0CM", ruler.text(R.id.resultBtn))
        // Opens calibration, drags its proofread view, presses ok or cancel, and hands the
        // calibration's result back to the ruler.
        fun calibrate(button: Int) {
            ruler.click(R.id.calibration)
            val request = nextStarted()!!
            val calibration = Robolectric.buildActivity(CalibrationActivity::class.java, request).setup().get()
            calibration.findViewById<View>(R.id.rulerProofread).drag(if (button == R.id.ok) 300f else 100f)
            calibration.click(button)
            shadowOf(ruler).receiveResult(request, shadowOf(calibration).resultCode, shadowOf(calibration).resultIntent)
        }
        calibrate(R.id.ok)
        calibrate(R.id.cancel)
        // Cancel after ok is expected to keep the value that ok saved.
        assertEquals(60f, SPUtil.getInstance().getFloat("px_key", 0f))
        // At 60 px per cm, 750 / 60 = 12.5. A new ruler also reads 90 / 60 = 1.5, so the
        // calibration persists.
        rule.drag(750f)
        assertEquals(" 12.5CM", ruler.text(R.id.resultBtn))
        val again = Robolectric.buildActivity(RulerActivity::class.java).setup().get()
        again.findViewById<View>(R.id.scroll_dividing_rule_view).drag(90f)
        assertEquals("  1.5CM", again.text(R.id.resultBtn))
    }

    @Test
    fun flashlightTogglesTheBackTorchWhereThereIsOne() {
        val older = Robolectric.buildActivity(RulerHomeActivity::class.java).setup().get()
        // Without the flash feature, the tab home shows its tips string and the older home a
        // not-supported toast.
        tools.click(R.id.flashBtn)
        assertEquals(app.getString(R.string.tips_flash), toastText())
        older.click(R.id.flashBtn)
        assertEquals("当前手机不支持闪光灯", toastText())
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val cameras = app.getSystemService(CameraManager::class.java)
        // One front and one back camera, both with flash; only the back camera's torch, id "1", is
        // expected to switch.
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_FRONT, "1" to CameraCharacteristics.LENS_FACING_BACK)) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadowOf(cameras).addCamera(id, characteristics)
        }
        tools.click(R.id.flashBtn)
        assertTrue(shadowOf(cameras).getTorchMode("1"))
        tools.click(R.id.flashBtn)
        assertFalse(shadowOf(cameras).getTorchMode("1"))
        // A third press, on the older home, turns the back torch on again.
        older.click(R.id.flashBtn)
        assertTrue(shadowOf(cameras).getTorchMode("1"))
    }

    @Test
    fun decibelMeterShowsTheMicrophoneLevel() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        tools.click(R.id.dbBtn)
        // The permission library answers from a background task, so the test waits for the started
        // intent.
        val intent = awaitStarted()
        assertEquals(SoundActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(SoundActivity::class.java, intent).setup()
        Mic.amplitude = 1000
        // Each round releases Mic.gate and checks the text, until it reads 60 dB.
        waitFor { Mic.gate.release(); controller.get().text(R.id.dbTv) == "60 dB" }
        assertEquals(60, controller.get().findViewById<SoundDiscView3>(R.id.dbView3).db)
        controller.pause()
        // Pausing is expected to leave no temp.amr in the external cache.
        assertFalse(File(controller.get().externalCacheDir, "temp.amr").exists())
    }

    /**
     * Shadow that reports no external cache directory, for the test below.
     */
    @Implements(className = "android.app.ContextImpl")
    class NoExternalCache : ShadowContextImpl() {
        @Implementation
        fun getExternalCacheDir(): File? = null
    }

    @Test
    @Config(shadows = [NoExternalCache::class])
    fun decibelMeterWithoutExternalStorageOpensAndCloses() {
        // Checks only that the sound screen survives a full lifecycle without an external cache.
        assertTrue(Robolectric.buildActivity(SoundActivity::class.java).setup().pause().destroy().get().isDestroyed)
    }

    @Test
    fun olderHomeAndItsMoreScreen() {
        // With all tool permissions granted, each button starts its screen directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val older = Robolectric.buildActivity(RulerHomeActivity::class.java).setup().get()
        for ((button, screen) in listOf(R.id.rulerBtn to RulerActivity::class, R.id.cycleRulerBtn to CycleRulerActivity::class,
                R.id.dbBtn to SoundActivity::class, R.id.compassBtn to CompassActivity::class, R.id.gradienterBtn to HorizontalActivity::class,
                R.id.distanceBtn to DistanceActivity::class, R.id.markBtn to HandleActivity::class)) {
            older.click(button)
            assertEquals(screen.java.name, started())
        }
        older.click(R.id.base_right)
        val more = follow<OtherToolsActivity>()
        more.click(R.id.rl_mine_update)
        assertEquals("当前为最新版本", toastText())
        more.click(R.id.rl_about_us)
        assertEquals(AboutUsActivity::class.java.name, started())
        more.click(R.id.rl_mine_feedback)
        assertEquals(FeedBackActivity::class.java.name, started())
        // The download with no link is expected to fail, show a toast and leave fileState at
        // notDownloaded; waitFor covers its background work.
        more.showDownloadDialog(SettingLinkConfig.SettingItem(true, "尺子", "", SettingLinkConfig.LinkType.APK, "nolink"))
        latestDialog().press(android.R.id.button1)
        waitFor { toastText() == "下载失败" && OtherToolsActivity.fileState == OtherToolsActivity.FileState.notDownloaded }
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        // With GPS off, the weather entry is expected to open location settings; with GPS on, it
        // opens WeatherActivity by class name.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        more.click(R.id.ll_weather)
        assertEquals(app.getString(R.string.openLocation), toastText())
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted()!!.action)
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        more.click(R.id.ll_weather)
        assertEquals("com.lorvetro.module.ui.activity.WeatherActivity", started())
        // The house entry is expected only to toast a route path and start nothing.
        more.click(R.id.ll_house)
        assertTrue(toastText()!!.startsWith("/house/main/HomeActivity"))
        assertNull(nextStarted())
    }
}
