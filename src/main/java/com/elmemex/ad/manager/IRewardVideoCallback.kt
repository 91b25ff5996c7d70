/*
 * Callbacks a rewarded video reports: the reward result, an error, a cached load and completion.
 */
package com.elmemex.ad.manager

interface IRewardVideoCallback {
    fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String)
    fun onVideoError()
    fun onLoadVideoCached()
    fun onVideoComplete()
}
