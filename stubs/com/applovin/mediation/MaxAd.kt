/*
 * Stand-in for AppLovin MAX's ad, with the members that revenue reports read; AppLovin's SDK hands
 * it in.
 */
package com.applovin.mediation

interface MaxAd {
    val revenue: Double
    val networkName: String
    val format: MaxAdFormat
    val adUnitId: String
}

class MaxAdFormat(val displayName: String)
