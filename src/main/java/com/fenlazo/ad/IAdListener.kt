/*
 * Callbacks to an ad's requester: close for interstitials, reward for rewarded ads.
 */
package com.fenlazo.ad

/**
 * Handed in by the caller of loadInterstitialAd or loadRewardAd.
 */
interface IAdListener {
    fun close(placement: String)

    fun reward(placement: String, rewarded: Boolean, extraData: HashMap<String, Any>)
}
