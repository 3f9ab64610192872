/*
 * Stand-in for the Google Mobile Ads SDK's rewarded interstitial: this SDK only holds it as a type.
 */
package com.google.android.gms.ads.rewardedinterstitial

/**
 * Has no members, unlike the SDK's class, which can load and show.
 */
abstract class RewardedInterstitialAd
