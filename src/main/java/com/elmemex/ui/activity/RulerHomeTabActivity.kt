/*
 * Hosts a three-page ViewPager over fragmentList (ruler home, decibel, settings) with three tab
 * views, tools, fenbei and me, that mirror the current page. Tapping a tab looks up its fragment
 * by type and scrolls the pager there. The page-change listener then clears every tab and marks
 * only the one matching the selected fragment. A separate zaoyin button opens the noise screen
 * once camera and audio permissions are granted. Each resume replays the saved login and wipes the
 * stored decibel records.
 */
package com.elmemex.ui.activity

import android.content.Intent
import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.ixravo.module_decibel.dao.DecibelDBManager
import com.ixravo.module_decibel.ui.activity.AroundNoiseActivity
import com.ixravo.module_decibel.ui.fragment.DecibelFragment
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.baseclass.BaseFragment
import com.elmemex.base.util.LogUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.permission.PermissionUtils
import com.elmemex.measure.R
import com.elmemex.ui.fragment.RulerHomeFragment
import com.elmemex.ui.fragment.SettingFragment
import com.elmemex.utils.LoginUtils
import com.elmemex.widget.ExitDialog
import com.umeng.analytics.MobclickAgent
import kotlinx.android.synthetic.main.activity_home_tab.*

class RulerHomeTabActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_home_tab
    }

    override fun initView() {
        actionBar.visibility = View.GONE
        initYiDian()
        setShowBackImg(false)
        setTitleText(R.string.title_ruler)
        viewPager.adapter = MyViewPagerAdapter(supportFragmentManager)
        viewPager.offscreenPageLimit = 0
        // Page 0 is RulerHomeFragment, and the listener is only attached later in initListener, so
        // the first tab is highlighted by hand here.
        tools.isSelected = true
        initListener()
    }

    private fun initYiDian() {
    }

    fun initListener() {
        zaoyin.setOnClickListener {
            // 噪音检测需要相机和录音权限
            PermissionUtils.askPermission(
                this,
                "使用该功能需要开启相机权限和录音权限",
                arrayOf("android.permission.CAMERA", "android.permission.RECORD_AUDIO")
            ) {
                startActivity(Intent(this, AroundNoiseActivity::class.java))
            }
        }

        tools.setOnClickListener {
            // Pages are found by fragment type rather than a fixed index, so reordering
            // fragmentList keeps the tabs working; if no match exists, nothing happens.
            val fragment = fragmentList.find {
                it is RulerHomeFragment
            }
            fragment?.let {
                // The smooth scroll fires onPageSelected, which updates the tab highlight, so the
                // click handler doesn't set isSelected itself.
                viewPager.setCurrentItem(fragmentList.indexOf(it), true)

            }
        }

        fenbei.setOnClickListener {
            val fragment = fragmentList.find {
                it is DecibelFragment
            }
            fragment?.let {
                viewPager.setCurrentItem(fragmentList.indexOf(it), true)

            }
        }

        me.setOnClickListener {
            val fragment = fragmentList.find {
                it is SettingFragment
            }
            fragment?.let {
                viewPager.setCurrentItem(fragmentList.indexOf(it), true)

            }
        }

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // All three are cleared first so exactly one tab ends up selected; for example,
                // position 1 maps to DecibelFragment and only fenbei is set.
                tools.isSelected = false
                fenbei.isSelected = false
                me.isSelected = false
                fragmentList[position].let { fragment ->
                    when (fragment) {
                        is RulerHomeFragment -> {
                            tools.isSelected = true
                        }
                        is DecibelFragment -> {
                            fenbei.isSelected = true
                        }
                        is SettingFragment -> {
                            me.isSelected = true
                        }
                        else -> {
                            // Any other fragment type falls back to highlighting the ruler tab.
                            tools.isSelected = true
                        }
                    }
                }
            }
        })
    }

    override fun onBackPressed() {
        // super is not called, so Back never closes the activity directly; leaving is handled by
        // the dialog.
        val exitDialog = ExitDialog(this)
        exitDialog.show()
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause below so the analytics session matches the activity's foreground
        // time.
        MobclickAgent.onResume(this)
        // Both flags default to false, so a login is replayed only when islogin was saved as true;
        // isloginbythird then picks third-party versus mobile login.
        if (SPUtil.getInstance().getBoolean("islogin", false)) {
            when (SPUtil.getInstance().getBoolean("isloginbythird", false)) {
                true -> {
                    LogUtils.e("首页第三方登录")
                    LoginUtils.otherLogin()
                }
                false -> {
                    LogUtils.e("首页手机登录")
                    LoginUtils.loginByMobile()
                }
            }
        }
        // Runs on every resume regardless of login state, clearing all saved decibel records.
        DecibelDBManager.getInstance().deleteAllDecibel()
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun isActionBar(): Boolean {
        return true
    }

    // Its order sets both the page order and the positions used by the tab handlers and the
    // adapter.
    private val fragmentList = listOf<BaseFragment>(
        RulerHomeFragment(),
        DecibelFragment(),
        SettingFragment()
    )

    inner class MyViewPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        // Returns the same instances held in fragmentList, which is why the class is inner.
        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun getCount(): Int {
            return fragmentList.size
        }
    }
}
