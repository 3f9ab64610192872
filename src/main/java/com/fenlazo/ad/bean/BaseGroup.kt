package com.fenlazo.ad.bean

/**
 * Placements that share the ad type (interstitial, reward, banner) and the units that serve them.
 */
class BaseGroup(
    val placements: List<String> = emptyList(),
    val type: String = "",
    val units: List<AdUnit>? = emptyList()
)
