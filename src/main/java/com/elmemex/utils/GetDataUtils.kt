package com.elmemex.utils

import com.elmemex.base.util.GsonUtils
import com.elmemex.base.util.SPUtil
import com.elmemex.bean.UserBean

object GetDataUtils {
    fun isVip() = SPUtil.getInstance().getBoolean("isvip", false)

    /** The ads switch stored from the ad config. */
    fun isAd() = SPUtil.getInstance().getBoolean("isad", false)

    /** The stored user's VIP expiry, "yyyy-MM-dd HH:mm:ss". */
    fun vipExpireTime(): String = GsonUtils.parseObject(SPUtil.getInstance().getString("userbean"), UserBean::class.java).data.vipExpireTime
}
