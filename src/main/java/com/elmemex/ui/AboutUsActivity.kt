/*
 * The about screen under the base action bar; it fills about_text with the app name and the
 * installed version name.
 */
package com.elmemex.ui

import android.widget.TextView
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.measure.R

class AboutUsActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_about_us

    override fun isActionBar() = true

    override fun initView() {
        setTitleText(R.string.about_us)
        findViewById<TextView>(R.id.about_text).text =
            getString(R.string.about_text, getString(R.string.app_name), packageManager.getPackageInfo(packageName, 0).versionName)
    }
}
