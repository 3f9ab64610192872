/*
 * Stand-in for the Google Mobile Ads SDK's rewarded ad; see com.google.android.gms.ads.MobileAds.
 * Every show that runs earns the reward.
 */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.loadFullScreen

class RewardedAd private constructor(adUnitId: String) : FullScreenAd(adUnitId) {

    /**
     * The reward is fixed at type "reward", amount 1; the SDK takes it from the ad unit.
     */
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) =
        showOnce { listener.onUserEarnedReward(RewardItem("reward", 1)) }

    companion object {
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) {
            loadFullScreen(adUnitId, loadCallback) { RewardedAd(adUnitId) }
        }
    }
}

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()

class RewardItem(val type: String, val amount: Int)
