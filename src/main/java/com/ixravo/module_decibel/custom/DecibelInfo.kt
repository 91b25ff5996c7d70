package com.ixravo.module_decibel.custom

import java.io.Serializable

data class DecibelInfo(
    val min: Float,
    val max: Float,
    val avg: Float,
    val path: String,
    val des: String,
    val remark: String,
    val startTime: Long,
    val duration: Long
) : Serializable

/** Float.MIN_VALUE is the callers' "no sample yet" sentinel, which has no description. */
fun getDecibelDes(decibel: Float): String? = when {
    decibel == Float.MIN_VALUE -> null
    decibel < 20 -> "非常安静"
    decibel < 40 -> "安静"
    decibel < 60 -> "一般"
    decibel < 70 -> "吵闹"
    decibel < 90 -> "很吵"
    decibel < 120 -> "损伤听力"
    else -> "难以忍受"
}
