package com.elmemex.base.bean.ad

/** The ad config: the ads switch and each page's ad settings under its page key. */
class AdsConfig(val isAd: Boolean, val data: Map<String, TypeBean>?)

class TypeBean(val native_ad: AdType?, val banner: AdType?, val incentive_video: AdType?) {
    class AdType(val status: Boolean, val ad_origin: String, val ad_percent: String)
}

object AD {
    enum class AdOrigin { toutiao, gdt }
}
