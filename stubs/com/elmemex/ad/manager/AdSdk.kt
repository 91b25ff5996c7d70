// Stand-ins for the GDT and Toutiao ad SDKs: an ad is a plain labelled placeholder in its container,
// and a reward "video" finishes at once and reports its reward.
package com.elmemex.ad.manager

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

open class AdSdkStandIn(private val sdk: String) {
    private var activity: Activity? = null

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    fun showAd(container: FrameLayout) = container.addView(TextView(container.context).apply {
        text = "$sdk 广告"
        gravity = Gravity.CENTER
        minHeight = 120
        setTextColor(Color.BLACK)
        setBackgroundColor(Color.rgb(255, 224, 130))
    })

    protected fun playRewardVideo(callback: IRewardVideoCallback) {
        callback.onLoadVideoCached()
        callback.onVideoComplete()
        callback.onRewardVerify(true, 1, "免广告时长")
    }
}

class GDT_AD : AdSdkStandIn("GDT") {
    fun showRewardVideoAD(callback: IRewardVideoCallback) = playRewardVideo(callback)
}

class TT_AD : AdSdkStandIn("穿山甲") {
    fun showRewardVideoAd(callback: IRewardVideoCallback) = playRewardVideo(callback)
}
