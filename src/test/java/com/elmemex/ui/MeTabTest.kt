/*
 * Drives the Me tab of RulerHomeTabActivity under Robolectric: logging in through LoginActivity,
 * logging out and deleting the account, paying for VIP, and opening the agreement, update, about
 * and feedback entries. Login state lives in the SPUtil store. The tests check that store and also
 * write to it directly, to force cases the UI alone cannot reach, such as a login flag left on
 * after the account is gone. After such writes the shared controller is paused and resumed, and
 * the assertions that follow expect the tab to show the stored state.
 */
package com.elmemex.ui

import android.widget.EditText
import com.elmemex.base.AgreementContentActivity
import com.elmemex.base.util.SPUtil
import com.elmemex.bean.UserBean
import com.elmemex.click
import com.elmemex.follow
import com.elmemex.latestDialog
import com.elmemex.measure.R
import com.elmemex.nextStarted
import com.elmemex.pay.Billing
import com.elmemex.press
import com.elmemex.setting.SettingLinkConfig
import com.elmemex.text
import com.elmemex.toastText
import com.elmemex.ui.activity.FeedBackActivity
import com.elmemex.ui.activity.LoginActivity
import com.elmemex.ui.activity.PayActivity
import com.elmemex.ui.activity.RulerHomeTabActivity
import com.elmemex.ui.fragment.SettingFragment
import com.elmemex.utils.GetDataUtils
import com.elmemex.waitFor
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MeTabTest {
    /**
     * Same store that holds "islogin", "username" and "userbean"; the assertions read it and the
     * setup lines write it.
     */
    private val sp = SPUtil.getInstance()
    /**
     * Not created until home is first read; tests call pause().resume() on it afterwards so the Me
     * tab shows stored changes.
     */
    private val controller = Robolectric.buildActivity(RulerHomeTabActivity::class.java)
    /**
     * First access runs setup and taps the Me tab, so every helper and test that reads home sees
     * that tab.
     */
    private val home by lazy { controller.setup().get().also { it.click(R.id.me) } }
    /**
     * Eleven digits, for example "1380000" plus 4821 gives 13800004821; the tail is drawn again
     * for each test instance.
     */
    private val phone = "1380000${(1000..9999).random()}"

    /**
     * Both the name row and the tip row must show their logged-out prompts; either one alone is
     * not enough.
     */
    private fun loggedOut() = home.text(R.id.tv_user_name) == "立即登录" && home.text(R.id.tv_me_tip) == "登录后享受更多服务"

    private fun logIn(password: String = "secret") {
        home.click(R.id.tv_user_name)
        val login = follow<LoginActivity>()
        login.findViewById<EditText>(R.id.login_phone).setText(phone)
        login.findViewById<EditText>(R.id.login_password).setText(password)
        login.click(R.id.login_submit)
        // Only a login expected to succeed waits for the login screen to close; after a refused
        // one it stays open, so the wait would not end.
        if (password.isNotEmpty()) waitFor { login.isFinishing }
        // Resuming the home activity is what makes the Me tab show the new login.
        controller.pause().resume()
    }

    @Test
    fun logInFromTheMeTab() {
        assertTrue(loggedOut())
        logIn("")
        assertEquals("请输入手机号和密码", toastText())
        logIn()
        assertEquals(phone, home.text(R.id.tv_user_name))
        assertEquals("开通VIP享受更多服务", home.text(R.id.tv_me_tip))
        // Blanking the stored user record and resuming must make the tab fetch and store it again,
        // which the wait detects by the phone number reappearing.
        sp.putString("userbean", "")
        controller.pause().resume()
        waitFor { sp.getString("userbean", "").contains(phone) }
    }

    @Test
    fun logOutAndDeleteTheAccount() {
        for (row in listOf(R.id.logout, R.id.delete_user)) {
            home.click(row)
            assertEquals("未登录", toastText())
        }
        logIn()
        home.click(R.id.logout)
        latestDialog().press(android.R.id.button1)
        assertFalse(sp.getBoolean("islogin"))
        assertTrue(loggedOut())
        logIn()
        // Counts toasts first and waits for a new one, so the returned text belongs to this
        // deletion's reply and not to an earlier toast.
        fun delete(): String {
            val shown = ShadowToast.shownToastCount()
            home.click(R.id.delete_user)
            latestDialog().press(android.R.id.button1)
            waitFor { ShadowToast.shownToastCount() > shown }
            return toastText()!!
        }
        assertEquals("注销成功", delete())
        assertTrue(loggedOut() && !sp.getBoolean("islogin"))
        // Marks the already deleted phone as logged in, so the next deletion is sent and is
        // expected to be refused.
        sp.putBoolean("islogin", true)
        sp.putString("username", phone)
        assertEquals("注销失败", delete())
        // With a blank username the request is expected to fail outright, giving the retry
        // message.
        sp.putString("username", "")
        assertEquals("请求失败，请重试", delete())
    }

    @Test
    fun vipOffersPaymentAndShowsItsExpiry() {
        home.click(R.id.vip)
        val pay = follow<PayActivity>()
        pay.click(R.id.pay_button)
        assertEquals("支付未完成", toastText())
        assertFalse(GetDataUtils.isVip())
        // The paid flag is on for exactly one click and switched off again, so later payment
        // checks see it off.
        Billing.setPaidForTest(true)
        pay.click(R.id.pay_button)
        Billing.setPaidForTest(false)
        assertTrue(GetDataUtils.isVip())
        sp.putBoolean("islogin", true)
        // Same stored user with two values in the vip slot: 1 shows only the date part of the
        // stored expiry, with the time dropped, and 13 shows the permanent text.
        for ((vip, expiry) in listOf(1 to "会员到期时间: 2027-06-01", 13 to "会员到期时间: 永久")) {
            sp.putString("userbean", Gson().toJson(UserBean(0, UserBean.Data(7, phone, vip, "2027-06-01 12:00:00"))))
            controller.pause().resume()
            assertEquals(expiry, home.text(R.id.tv_me_tip))
        }
        // Once VIP, the row answers with a toast instead of opening PayActivity.
        home.click(R.id.vip)
        assertEquals("您已成为VIP", toastText())
    }

    @Test
    fun agreementsUpdateAboutAndFeedback() {
        for ((row, flag) in listOf(R.id.xieyi to "fuwu", R.id.yinsi to "yingsi")) {
            home.click(row)
            val intent = nextStarted()!!
            assertEquals(AgreementContentActivity::class.java.name, intent.component!!.className)
            assertEquals(flag, intent.getStringExtra("agreement_flag"))
        }
        home.click(R.id.vision_update)
        assertEquals("当前为最新版本", toastText())
        // Calls showDownloadDialog on the SettingFragment found among the activity's fragments,
        // with an APK item whose link is expected to fail to download.
        val me = home.supportFragmentManager.fragments.first { it is SettingFragment } as SettingFragment
        me.showDownloadDialog(SettingLinkConfig.SettingItem(true, "尺子", "", SettingLinkConfig.LinkType.APK, "nolink"))
        latestDialog().press(android.R.id.button1)
        // fileState is read from SettingFragment itself, not the instance, and must be back at
        // notDownloaded after the failure.
        waitFor { toastText() == "下载失败" && SettingFragment.fileState == SettingFragment.FileState.notDownloaded }
        home.click(R.id.aboutus)
        assertEquals(AboutUsActivity::class.java.name, nextStarted()!!.component!!.className)
        home.click(R.id.feedback)
        val feedback = follow<FeedBackActivity>()
        feedback.click(R.id.feedback_submit)
        assertEquals("请输入反馈内容", toastText())
        feedback.findViewById<EditText>(R.id.feedback_text).setText("尺子很好用")
        feedback.click(R.id.feedback_submit)
        waitFor { feedback.isFinishing }
        assertEquals("提交成功，感谢您的反馈", toastText())
    }
}
