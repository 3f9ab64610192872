package com.fenlazo.ad.bean

/**
 * One ad unit of a channel, e.g. "Admob" and its unit id.
 */
class AdUnit(
    val channel: String = "",
    val unitId: String = ""
)
