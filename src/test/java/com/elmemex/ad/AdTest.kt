/*
 * Robolectric tests of ad visibility and permission prompts on RulerHomeTabActivity. The tests set
 * values through SPUtil: the isvip flag and a reward-video count with its window start decide
 * whether the tools tab's ad frame shows. The settings tab's no-ad button grants ad-free time and
 * reports it by toast. The last test walks the camera rationale dialog and the AndPermission
 * bridge.
 */
package com.elmemex.ad

import android.Manifest
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.elmemex.awaitAdConfig
import com.elmemex.base.util.SPUtil
import com.elmemex.click
import com.elmemex.idle
import com.elmemex.latestDialog
import com.elmemex.measure.R
import com.elmemex.message
import com.elmemex.awaitStarted
import com.elmemex.text
import com.elmemex.toastText
import com.elmemex.ui.activity.RulerHomeTabActivity
import com.elmemex.ui.fragment.RulerHomeFragment
import com.elmemex.waitFor
import com.yanzhenjie.permission.bridge.BridgeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.content.pm.PackageManager

@RunWith(RobolectricTestRunner::class)
class AdTest {
    private val sp = SPUtil.getInstance()
    private val home = Robolectric.buildActivity(RulerHomeTabActivity::class.java)

    /**
     * The view of the first attached fragment of type T; throws if there is none.
     */
    private inline fun <reified T : Fragment> fragmentView() =
        home.get().supportFragmentManager.fragments.first { it is T }.requireView()

    /**
     * Null when the ad frame is hidden or empty, otherwise the text of its first child.
     */
    private fun toolsAd(): String? = fragmentView<RulerHomeFragment>().findViewById<FrameLayout>(R.id.frameLayout)
        .takeIf { it.isShown && it.childCount > 0 }?.let { (it.getChildAt(0) as TextView).text.toString() }

    @Test
    fun toolsTabShowsItsAdOnlyWhenAllowed() {
        // Setup runs only after the ad config is stored.
        awaitAdConfig()
        home.setup()
        assertTrue(toolsAd()!!.endsWith("广告"))
        sp.putBoolean("isvip", true)
        // Resume is expected to hide the ad once isvip is set.
        home.pause().resume()
        assertNull(toolsAd())
        sp.putBoolean("isvip", false)
        sp.putInt("see_video_count_key", 1)
        sp.putLong("see_video_time_key", System.currentTimeMillis())
        // A fresh home whose reward window has just started is expected to add no ad child at all.
        assertNull(Robolectric.buildActivity(RulerHomeTabActivity::class.java).setup().get()
            .supportFragmentManager.fragments.first { it is RulerHomeFragment }.requireView()
            .findViewById<FrameLayout>(R.id.frameLayout).takeIf { it.childCount > 0 })
    }

    @Test
    fun rewardVideoAddsAdFreeTimeByItsWindow() {
        awaitAdConfig()
        home.setup()
        val now = System.currentTimeMillis()
        // Sets the count and window start, opens the me tab and presses no-ad, then returns the
        // toast.
        fun watch(count: Int, windowStart: Long): String {
            sp.putInt("see_video_count_key", count)
            sp.putLong("see_video_time_key", windowStart)
            home.get().click(R.id.me)
            fragmentView<com.elmemex.ui.fragment.SettingFragment>().click(R.id.noAd)
            return toastText()!!
        }
        assertEquals("恭喜获得免广告时长 30分钟", watch(0, 0))
        assertEquals("剩余免广告时长 0小时29分钟", fragmentView<com.elmemex.ui.fragment.SettingFragment>().text(R.id.noAdTime))
        assertNull(toolsAd())
        // A second video inside the window is expected to grant 1 hour and keep the window start.
        assertEquals("恭喜获得免广告时长 1小时", watch(1, now - 10 * 60000))
        assertEquals(now - 10 * 60000, sp.getLong("see_video_time_key", 0))
        // A window two hours old is expected to restart, with count 1 and a start no earlier than
        // now.
        assertEquals("恭喜获得免广告时长 30分钟", watch(1, now - 2 * 3600000))
        assertEquals(1, sp.getInt("see_video_count_key", 0))
        assertTrue(sp.getLong("see_video_time_key", 0) >= now)
    }

    @Test
    fun deniedPermissionShowsRationaleAndAlwaysDeniedTheSettings() {
        home.setup()
        val pm = shadowOf(home.get().packageManager)
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        fragmentView<RulerHomeFragment>().click(R.id.cycleRulerBtn)
        assertTrue(latestDialog().message().startsWith("该功能需要以下权限"))
        pm.setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        fragmentView<RulerHomeFragment>().click(R.id.markBtn)
        // AndPermission starts its bridge off the main thread, so the test waits for the intent,
        // then answers the request as denied.
        val bridge = Robolectric.buildActivity(BridgeActivity::class.java, awaitStarted()).setup().get()
        val request = shadowOf(bridge).lastRequestedPermission
        bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor { latestDialog().isShowing && latestDialog().message().startsWith("以下权限已被拒绝") }
        idle()
    }
}
