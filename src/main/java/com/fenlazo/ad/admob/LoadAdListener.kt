/*
 * Turns AdMob banner callbacks into state on CollapsibleBannerManager and ad-event reports. The
 * manager's isCollapsibleBannerLoaded flag follows the latest load's outcome, and every event is
 * reported with this listener's unit id.
 */
package com.fenlazo.ad.admob

import android.os.Bundle
import com.fenlazo.ad.utils.ReportConfig
import com.fenlazo.ad.utils.ReportUtil
import com.fenlazo.log.LogUtil
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

/**
 * The collapsible banner's listener: keeps the manager's loaded flag and reports the banner's
 * events. Only the first fill reports the time taken since startLoadTime.
 */
class LoadAdListener(
    private val adUnitId: String,
    private val manager: CollapsibleBannerManager,
    private val startLoadTime: Long
) : AdListener() {

    override fun onAdLoaded() {
        LogUtil.d(manager.TAG, "CollapsibleBanner loaded")
        manager.isCollapsibleBannerLoaded = true
        report(ReportConfig.DATA_REPORT_ADSDK_FILLED)
        // The flag lives on the manager, not on this listener, so a new listener made for a reload
        // reports no time while it stays true; e.g. a start at 1000 ms and a fill at 1450 ms
        // reports loadingTime 450.
        if (!manager.isLoadingTimeReported) {
            manager.isLoadingTimeReported = true
            val bundle = Bundle()
            bundle.putLong("loadingTime", System.currentTimeMillis() - startLoadTime)
            ReportUtil.report("adsdk_banner_loading_time", bundle)
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        LogUtil.e(manager.TAG, "CollapsibleBanner load failed $adError")
        // A failure clears the flag even when an earlier load had filled, so the flag reflects the
        // latest result rather than any past fill.
        manager.isCollapsibleBannerLoaded = false
        report(ReportConfig.DATA_REPORT_ADSDK_LOAD_FAILED)
    }

    override fun onAdClicked() {
        report(ReportConfig.DATA_REPORT_ADSDK_CLICK)
    }

    override fun onAdImpression() {
        report(ReportConfig.DATA_REPORT_ADSDK_DISPLAYED)
    }

    private fun report(eventName: String) {
        // The unit id goes into two argument slots, and admob_banner and the banner format are
        // fixed, so every event from this listener carries the same identity.
        ReportUtil.reportAdEvent(eventName, adUnitId, adUnitId, "", "admob_banner", ReportConfig.FORMAT_AD_BANNER)
    }
}
