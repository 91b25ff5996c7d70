/*
 * Sets the app up at start: after the base setup records the Application, it names the home screen
 * for Jump and fetches the ad config once, off the main thread, writing the ads switch and each
 * page's settings into SPUtil for AdController to read later.
 */
package com.elmemex

import com.elmemex.base.BaseApplication
import com.elmemex.base.BaseConstant
import com.elmemex.base.Jump
import com.elmemex.base.api.AdService
import com.elmemex.base.retrofitnet.HttpUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.ui.activity.RulerHomeTabActivity
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MeasureApplication : BaseApplication() {
    override fun onCreate() {
        // This must run first, because HttpUtils reads the server address through
        // BaseConstant.application, which BaseApplication sets.
        super.onCreate()
        Jump.homeActivityCls = RulerHomeTabActivity::class.java
        // The ad config is fetched once; each page's settings are stored under its page key.
        HttpUtils.setServiceForIxravoConfig(AdService::class.java)
            .getADConfig(version = packageManager.getPackageInfo(packageName, 0).versionName, channel = BaseConstant.channel)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ config ->
                SPUtil.getInstance().putBoolean("isad", config.isAd)
                // A null data map stores no page entries, and a failed request only prints the
                // error, so values stored earlier stay in place.
                config.data?.forEach { (page, bean) -> SPUtil.getInstance().putString(page, Gson().toJson(bean)) }
            }, { it.printStackTrace() })
    }
}
