/*
 * Holds the string constants that ReportUtil and the ad managers use as event names, ad format
 * labels and report keys.
 */
package com.fenlazo.ad.utils

object ReportConfig {
    /**
     * These labels go into the "format" entry of each reportAdEvent bundle; the banner manager
     * passes FORMAT_AD_BANNER.
     */
    const val FORMAT_AD_BANNER = "banner"
    const val FORMAT_AD_REWARD = "reward"
    const val FORMAT_AD_INTERSTITIAL = "interstitial"
    const val FORMAT_AD_NATIVE = "native"
    const val FORMAT_AD_MREC = "mrec"

    const val DATA_REPORT_ADSDK_INIT = "adsdk_init"//广告sdk初始化
    const val DATA_REPORT_ADSDK_REQUEST = "adsdk_request"
    const val DATA_REPORT_ADSDK_FILLED = "adsdk_filled"//广告填充
    const val DATA_REPORT_ADSDK_DISPLAYED = "adsdk_displayed" //广告显示
    const val DATA_REPORT_ADSDK_CLICK = "adsdk_click"//广告点击
    const val DATA_REPORT_ADSDK_SHOW = "adsdk_show"//广告展示
    const val DATA_REPORT_ADSDK_REVENUE = "adsdk_revenue" //广告收入
    const val DATA_REPORT_ADSDK_LOAD_FAILED = "adsdk_load_failed" // 广告加载失败

    /**
     * Used as the key name in the text line that reportUserProperty appends.
     */
    const val AD_SDK_ANALYTICS_KEY = "adSdkTags"//广告sdk标签

    const val TAG_REWARDED_2_INTERSTITIAL = "rewarded_2_interstitial_"
    const val ADINIT_CONFIG_NEW_OR_OLD = "isNew"

}
