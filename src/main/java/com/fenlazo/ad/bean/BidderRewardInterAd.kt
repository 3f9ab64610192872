/*
 * Holds an optional AdMob rewarded interstitial ad as a BidderAd.
 */
package com.fenlazo.ad.bean

import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd

class BidderRewardInterAd(
    var admobRewardInterAd: RewardedInterstitialAd? = null
):BidderAd()
