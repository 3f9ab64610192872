/*
 * Builds Bundles that describe ad requests, shows and revenue, then passes each to report. report
 * forwards a Bundle as text to the floating window only while FirebaseManager.initSuccess is true.
 * AdMob revenue arrives in micros, AppLovin revenue does not, and both are added to one running
 * Float total under a shared AdSpUtil key. Once that total reaches 0.01, it is reported as
 * Total_Ads_Revenue_001 and the key is reset to 0. Events dropped while initSuccess is false are
 * not kept, but the revenue total still updates.
 */
package com.fenlazo.ad.utils

import android.os.Bundle
import com.applovin.mediation.MaxAd
import com.fenlazo.FloatWindowUtil
import com.fenlazo.firebase.FirebaseManager
import com.google.android.gms.ads.AdValue

object ReportUtil {


    fun reportInterstitialAdLoadFailed(code:Int){
        val bundle = Bundle()
        bundle.putInt("error_code", code)
        ReportUtil.report("test_interstitial_ad_load_failed", bundle)
    }
    /**
     * A null eventName throws NullPointerException at the !! when report is called.
     */
    fun reportAdEvent(eventName: String?,
                      placementId: String? = "", unitId: String? = "",
                      channel: String? =  "", placementName: String? = "",
                      format: String?, revenue: Double=0.0){
        val bundle = Bundle()
        bundle.putString("placementId", placementId)
        bundle.putString("unitId", unitId)
        bundle.putString("channel", "admob")
        bundle.putString("placementName", placementName)
        bundle.putString("format", format)
        bundle.putDouble("revenue", revenue)
        report(eventName!!, bundle)
    }

    fun  reportAdmobRevenue(adValue: AdValue){
        val bundle = Bundle()
        // valueMicros is in millionths of the currency unit, so 1500 micros gives 0.0015.
        val revenue = adValue.valueMicros / 1000000.0
        bundle.putDouble("value", revenue)
        bundle.putString("currency", "USD")
        val precisionType = when (adValue.precisionType) {
            AdValue.PrecisionType.PUBLISHER_PROVIDED -> "PUBLISHER_PROVIDED"
            AdValue.PrecisionType.ESTIMATED -> "ESTIMATED"
            AdValue.PrecisionType.PRECISE -> "PRECISE"
            AdValue.PrecisionType.UNKNOWN -> "UNKNOWN"
            else -> "Invalid"
        }
        bundle.putString("precisionType", precisionType)
        report("Ad_Impression_Revenue", bundle)

        // 累计收入达到 0.01 时上报并清零
        val revenueOriginal = revenue + AdSpUtil.getInstance().getFloat("TaichiTroasCache",0f)
        val isToHighWater = revenueOriginal >= 0.01
        if (isToHighWater) {
            val highWaterBundle = Bundle()
            highWaterBundle.putDouble("value", revenueOriginal)
            highWaterBundle.putString("currency", "USD")
            report("Total_Ads_Revenue_001", highWaterBundle)
            AdSpUtil.getInstance().putFloat("TaichiTroasCache",0f)
        } else {
            // The total is stored as a Float, so its Double value is narrowed each time it is
            // saved.
            AdSpUtil.getInstance().putFloat("TaichiTroasCache",revenueOriginal.toFloat())
        }
    }

    fun reportApplovinRevenue(impressionData: MaxAd) {
        val bundle = Bundle()
        // MaxAd revenue is used as it is, with no micros conversion.
        val revenue = impressionData.revenue
        bundle.putString("ad_platform", "appLovin")
        bundle.putString("ad_source", impressionData.networkName)
        bundle.putString("ad_format", impressionData.format.displayName)
        bundle.putString("ad_unit_name", impressionData.adUnitId)
        bundle.putDouble("value", revenue)
        bundle.putString("currency", "USD")
        // The same bundle goes out under both event names.
        ReportUtil.report("ad_impression", bundle)
        ReportUtil.report("Ad_Impression_Revenue", bundle)

        // This uses the same cache key as reportAdmobRevenue, so AppLovin and AdMob revenue add
        // into one total.
        val revenueOriginal = revenue + AdSpUtil.getInstance().getFloat("TaichiTroasCache",0f)
        val isToHighWater = revenueOriginal >= 0.01
        if (isToHighWater) {
            val highWaterBundle = Bundle()
            highWaterBundle.putDouble("value", revenueOriginal)
            highWaterBundle.putString("currency", "USD")
            report("Total_Ads_Revenue_001", highWaterBundle)
            AdSpUtil.getInstance().putFloat("TaichiTroasCache",0f)
        } else {
            AdSpUtil.getInstance().putFloat("TaichiTroasCache",revenueOriginal.toFloat())
        }
    }

    /**
     * When initSuccess is false, or asInstance returns null, the event is dropped; otherwise the
     * key and bundle are appended as one text line.
     */
    fun report(key: String, value: Bundle?){
        if (FirebaseManager.initSuccess){
            FloatWindowUtil.asInstance()?.appendReport("AD : $key -->$value")
        }
    }
    fun reportUserProperty(tag: String?) {
        // Null or empty tags are ignored.
        if (tag.isNullOrEmpty()) {
            return
        }
        if (FirebaseManager.initSuccess) {
            FloatWindowUtil.asInstance()
                ?.appendReport("AD UserProperty: " + ReportConfig.AD_SDK_ANALYTICS_KEY + " -->" + tag)
        }
    }
}
