package com.fenlazo.ad.bean

import com.google.android.gms.ads.interstitial.InterstitialAd

/**
 * Holds an AdMob interstitial as a BidderAd. Null until one is loaded.
 */
class BidderInterstitialAd(
    var admobInterstitialAd: InterstitialAd? = null
) : BidderAd()
