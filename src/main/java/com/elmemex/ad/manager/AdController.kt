/*
 * Decides for each page whether an ad shows and from which origin. A Builder collects the
 * activity, page key and two optional containers. show() reads the page's TypeBean JSON stored at
 * startup, and fill() shows each container only when its ad type is on and neither VIP nor ad-free
 * time applies, then picks GDT_AD or TT_AD by weight. Controllers stay in a shared set from show()
 * until destroy(), so hideAd() can re-run show() on all of them.
 */
package com.elmemex.ad.manager

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import com.elmemex.base.bean.ad.AD
import com.elmemex.base.bean.ad.TypeBean
import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.utils.GetDataUtils
import kotlin.random.Random

/** Fills a page's ad containers as the stored config of its page key allows, unless VIP or ad-free time runs. */
class AdController private constructor(
    private val activity: Activity, private val pageKey: String,
    private val container: FrameLayout?, private val bannerContainer: FrameLayout?
) {
    class Builder(private val activity: Activity, private val pageKey: String) {
        private var container: FrameLayout? = null
        private var bannerContainer: FrameLayout? = null
        fun setContainer(container: FrameLayout?) = apply { this.container = container }
        fun setBannerContainer(container: FrameLayout?) = apply { bannerContainer = container }
        fun create() = AdController(activity, pageKey, container, bannerContainer)
    }

    fun show() {
        shown.add(this)
        // With nothing stored under the key, page is null and fill hides both containers.
        val page = SPUtil.getInstance().getString(pageKey)?.let { GsonUtils.parseObject(it, TypeBean::class.java) }
        fill(container, page?.native_ad)
        fill(bannerContainer, page?.banner)
    }

    private fun fill(view: FrameLayout?, type: TypeBean.AdType?) {
        view ?: return
        // The container is cleared and hidden before the checks, so each early return leaves it
        // empty and hidden.
        view.removeAllViews()
        view.visibility = View.GONE
        if (type == null || !type.status || GetDataUtils.isVip() || isNoAdTime()) return
        view.visibility = View.VISIBLE
        // Each weight starts at 1, so an origin missing from the config, or one with a non-numeric
        // percent, keeps weight 1.
        var gdt = 1
        var tt = 1
        // zip pairs origins with percents and drops any extras; "gdt_toutiao" with "70_30" gives
        // weights 70 and 30, so nextInt(100) < 70 picks GDT_AD in 70 of 100 draws.
        type.ad_origin.split("_").zip(type.ad_percent.split("_")).forEach { (origin, percent) ->
            if (origin == AD.AdOrigin.gdt.name) gdt = percent.toIntOrNull() ?: gdt
            if (origin == AD.AdOrigin.toutiao.name) tt = percent.toIntOrNull() ?: tt
        }
        (if (Random.nextInt(gdt + tt) < gdt) GDT_AD() else TT_AD()).apply { setActivity(activity) }.showAd(view)
    }

    fun destroy() {
        shown.remove(this)
        container?.removeAllViews()
        bannerContainer?.removeAllViews()
    }

    companion object {
        private val shown = mutableSetOf<AdController>()

        /** Ad-free time that [count] videos watched in one window earn: 30 minutes each. */
        fun getNoAdTime(count: Int) = count * 30 * 60 * 1000L

        /**
         * Count 3 gives 90 minutes, shown as "1小时30分钟"; count 2 gives only "1小时"; count 0 gives an
         * empty string.
         */
        fun getNoAdTimeTip(count: Int): String {
            val minutes = getNoAdTime(count) / 60000
            return (if (minutes >= 60) "${minutes / 60}小时" else "") + (if (minutes % 60 > 0) "${minutes % 60}分钟" else "")
        }

        fun isNoAdTime() = SPUtil.getInstance().run {
            // With nothing stored, both reads are 0, so the sum is not after the current time and
            // ads are allowed.
            getLong("see_video_time_key", 0) + getNoAdTime(getInt("see_video_count_key", 0)) > System.currentTimeMillis()
        }

        /**
         * The set is copied first because show() adds to it; each controller then clears and
         * refills its containers under the current VIP and ad-free checks.
         */
        fun hideAd() = shown.toList().forEach { it.show() }
    }
}
