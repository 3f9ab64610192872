/*
 * Stand-in for the Google Mobile Ads SDK's interstitial ad; see com.google.android.gms.ads.MobileAds.
 */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.loadFullScreen

class InterstitialAd private constructor(adUnitId: String) : FullScreenAd(adUnitId) {

    /**
     * The activity is ignored, unlike the SDK, which shows the ad over it.
     */
    fun show(activity: Activity) = showOnce(null)

    companion object {
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: InterstitialAdLoadCallback) {
            loadFullScreen(adUnitId, loadCallback) { InterstitialAd(adUnitId) }
        }
    }
}

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()
