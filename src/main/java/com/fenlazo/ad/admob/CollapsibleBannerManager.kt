package com.fenlazo.ad.admob

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.applovin.sdk.AppLovinSdkUtils
import com.fenlazo.ad.utils.ReportConfig
import com.fenlazo.ad.utils.ReportUtil
import com.fenlazo.log.LogUtil
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Single AdMob collapsible banner placed at the bottom of the activity's content view. showState
 * keeps the last requested visibility (0 hidden, 1 shown); each new view starts in it.
 */
class CollapsibleBannerManager {
    val TAG = "SDK-AD"
    private var adView: AdView? = null
    var isCollapsibleBannerLoaded = false
    var isLoadingTimeReported = false
    // 0: 隐藏, 1: 显示
    private var showState = 0

    /**
     * Each call builds a new AdView and replaces the field; the old one leaves its parent and is
     * destroyed first. If the activity, window or decor view is gone, it returns before attaching
     * or requesting, leaving adView set but unattached.
     */
    fun load(context: Context, adUnitId: String, activity: WeakReference<Activity>) {
        val startLoadTime = System.currentTimeMillis()
        // Only one banner stays in the content, so the previous view is detached and destroyed first.
        if (adView?.parent != null) {
            val parent = adView!!.parent as ViewGroup
            parent.removeView(adView)
        }
        adView?.destroy()
        adView = AdView(context)
        adView!!.adUnitId = adUnitId
        adView!!.adSize = AdSize.BANNER
        val window = activity.get()?.window ?: return
        val decorView = window.decorView ?: return
        //1. 获取Activity的最外层容器 content
        val contentView: ViewGroup = decorView.findViewById<View>(android.R.id.content) as ViewGroup
        //2. 通过bundle，设置广告可收缩属性
        val extras = Bundle()
        extras.putString("collapsible", "bottom")
        // A fresh random id on every load, so each request carries its own collapsible request id.
        extras.putString("collapsible_request_id", UUID.randomUUID().toString())
        //3. 适配不同大小的广告
        val adCollapsibleHeight = if (AppLovinSdkUtils.isTablet(context)) {
            adView?.context?.resources?.displayMetrics?.density?.let { (it * 90).toInt() }
        } else {
            adView?.context?.resources?.displayMetrics?.density?.let { (it * 50).toInt() }
        }
        val params =
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adCollapsibleHeight ?: 50)
        //4. 设置广告在页面底部居中
        params.gravity = Gravity.BOTTOM or Gravity.CENTER
        adView?.layoutParams = params
        // Starts in the last state asked for by displayBanner or hiddenBanner.
        adView?.visibility = if (showState == 0) View.GONE else View.VISIBLE
        //5. 将广告添加在Activity的最外层容景
        contentView.addView(adView)
        //6. 生成广告请求，并将该请求添加包含 “可收缩”属性的bundle
        val adRequest = AdRequest
            .Builder()
            .addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            .build()
        adView?.setOnPaidEventListener { adValue ->
            LogUtil.d(TAG, "CollapsibleBanner OnPaidEventListener")
            // valueMicros is millionths of the currency unit: 1500000 micros gives 1.5.
            val revenue = adValue.valueMicros / 1000000.0
            ReportUtil.reportAdEvent(ReportConfig.DATA_REPORT_ADSDK_REVENUE, adUnitId, adUnitId,
                "", "admob_banner",
                ReportConfig.FORMAT_AD_BANNER,revenue)
            ReportUtil.reportAdmobRevenue(adValue)
        }
        adView?.setAdListener(LoadAdListener(adUnitId, this,startLoadTime))
        LogUtil.d(TAG,"CollapsibleBanner request")
        adView?.loadAd(adRequest)
        // Reported as soon as the request is sent, not when it fills or fails.
        ReportUtil.reportAdEvent(ReportConfig.DATA_REPORT_ADSDK_REQUEST, adUnitId, adUnitId,
            "", "admob_banner",
            ReportConfig.FORMAT_AD_BANNER)
    }

    /**
     * Stores state 1. With a view, shows it and runs load again with the same unit id, which puts a
     * new, shown AdView in place of the old one.
     */
    fun displayBanner(
        activity: Activity,
        placement: String
    ){
        activity.runOnUiThread {
            showState = 1
            if (adView!=null){
                adView?.visibility = View.VISIBLE
                load(
                    activity,
                    adView?.adUnitId.toString(),
                    WeakReference(activity)
                )
            }else{
                LogUtil.d("SDK-AD", "CollapsibleBanner adView 未创建 ")
            }
        }
        // Runs on the calling thread, possibly before the UI block, so the unit id is null when no
        // view exists.
        ReportUtil.reportAdEvent(ReportConfig.DATA_REPORT_ADSDK_SHOW, adView?.adUnitId, adView?.adUnitId,
            "", "admob_banner",
            ReportConfig.FORMAT_AD_BANNER)
    }

    fun isReady():Boolean{
        return isCollapsibleBannerLoaded
    }

    /**
     * Stores state 0 so the next load starts hidden, and hides the view if there is one.
     */
    fun hiddenBanner(
        activity: Activity,
        placement: String
    ){
        activity.runOnUiThread {
            showState = 0
            if (adView!=null){
                adView?.visibility = View.GONE
            }else{
                LogUtil.d("SDK-AD", "CollapsibleBanner adView 未初始化 ")
            }
        }
    }

    companion object {
        private var instance: CollapsibleBannerManager? = null

        private fun getInstance(): CollapsibleBannerManager? {
            if (null == instance) {
                instance = CollapsibleBannerManager()
            }
            return instance
        }

        /**
         * Synchronized on the companion so concurrent first calls create one instance. It is
         * non-null after getInstance, so the !! holds.
         */
        @Synchronized
        fun asInstance(): CollapsibleBannerManager {
            return getInstance()!!
        }

    }

}
