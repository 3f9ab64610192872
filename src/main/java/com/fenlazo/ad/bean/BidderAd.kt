package com.fenlazo.ad.bean

import com.fenlazo.ad.IAdListener

/**
 * What every loaded unit keeps beside its ad: the caller's listener and extra data.
 */
open class BidderAd(
    var adListener: IAdListener? = null,
    val extraData: HashMap<String, Any> = HashMap()
)
