package com.fenlazo.ad.bean

import com.google.android.gms.ads.rewarded.RewardedAd

/**
 * Holds an AdMob rewarded ad as a BidderAd, and whether its current show earned the reward.
 */
class BidderRewardAd(
    var admobRewardAd: RewardedAd? = null,
    var userEarnedReward: Boolean = false
) : BidderAd()
