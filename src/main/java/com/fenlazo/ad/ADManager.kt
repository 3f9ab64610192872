/*
 * Keeps the app's ad configuration in memory and routes ad requests by placement tag to the Admob
 * ad classes. requestServiceConfig fetches the config from the server and falls back to a cached
 * copy, then to a bundled asset; each source ends in parseData or initDataFromSpOrFile, which fill
 * two maps that the other methods read. The first map groups unit ids by channel and then by ad
 * type, for preloading in loadAllAd. The second maps a placement tag to its group, so isAdReady,
 * showAd and releaseAd can walk that group's units in order. A config must be loaded before
 * loadAllAd or showAd find any units.
 */
package com.fenlazo.ad

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.fenlazo.AppUtil
import com.fenlazo.DeviceUtil
import com.fenlazo.SpUtil
import com.fenlazo.ad.admob.AdmobAdManager
import com.fenlazo.ad.admob.AdmobInterstitialAd
import com.fenlazo.ad.admob.AdmobRewardAd
import com.fenlazo.ad.admob.CollapsibleBannerManager
import com.fenlazo.ad.bean.ADData
import com.fenlazo.ad.bean.BaseGroup
import com.fenlazo.ad.net.ApiFactory
import com.fenlazo.ad.utils.AdSpUtil
import com.fenlazo.ad.utils.ReportUtil
import com.fenlazo.log.LogUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.lang.ref.WeakReference

/**
 * Created only through the lazy asInstance singleton, so every caller shares the same two maps.
 */
class ADManager private constructor() {

    companion object {
        val asInstance: ADManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            ADManager()
        }
    }

    /**
     * Channel name, then group type such as "interstitial" or "reward", then unit ids in config
     * order; for example "Admob" to "reward" to a list of ids.
     */
    private val mediationAdUnitIdMap = HashMap<String, HashMap<String, ArrayList<String>>> ()
    /**
     * Placement tag to the whole group that lists it, so one group can sit under several tags.
     */
    private val placementTagAdUnitIdMap = HashMap<String, BaseGroup> ()

    /**
     *  从服务器获取的有关广告配置的数据
     */
    fun requestServiceConfig(context: Context, userId: String, days: Int,
                             autoInitSDK:Boolean = true, autoLoadAd: Boolean = false) {
        // The application context is stored rather than the passed context, so an Activity passed
        // in is not kept alive through SpUtil.
        SpUtil.context = context.applicationContext
        val weakReference = WeakReference(context)
        val version: String = AppUtil.getAppVersionName(context)
        // Falls back to "US" when no country code is obtained; the code is uppercased before it is
        // sent.
        val country: String = weakReference.get()?.let { DeviceUtil.getDeviceCountryCode(it) } ?: "US"
        LogUtil.d("----->", "开始请求广告数据")
        // The request runs on the io scheduler and both callbacks run on a computation thread, so
        // parsing and SDK init happen off the main thread.
        ApiFactory().getADApi()
            .getADConfig("YOUR_APP_ID", userId, country.uppercase(), version, days.toString())
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe({
                LogUtil.d("SDK-AD", "请求服务器广告配置成功")
                LogUtil.d("SDK-AD", it)

                ReportUtil.reportUserProperty(it.tag)

                // A value of 1 marks a config that came from the server; the cache and asset paths
                // report 0.
                reportSdkRequest(1)

                parseData(context, it, autoInitSDK, context is Activity)
            }, {
                LogUtil.d("SDK-AD", " Thread = ${Thread.currentThread().name} -->request error $it")
                // The cached config exists only if an earlier parseData ran with autoInitSDK true,
                // because saving happens after that check.
                val mediationConfig: String = AdSpUtil.getInstance().getString("mediationConfig", "")
                if (mediationConfig.isNotEmpty()) {
                    LogUtil.d("SDK-AD", "load sp")
                    initDataFromSpOrFile(context, mediationConfig, autoInitSDK, context is Activity)
                    reportSdkRequest(0)
                } else {
                    LogUtil.d("SDK-AD", "load local config")
                    // Reached only when no cached config is stored, so the bundled asset is the
                    // last fallback.
                    loadLocalAdConfig(context, autoInitSDK)
                }
            })
    }

    /**
     * Builds both lookup maps from the groups; for a group of type "reward" with units of channel
     * "Admob", each unitId is appended to the "Admob" to "reward" list.
     */
    private fun parseData(context: Context, adData: ADData, autoInitSDK: Boolean, isInActivity: Boolean) {
        for (group in adData.groups) {
            for (placement in group.placements) {
                // Blank tags are skipped, so getUnitsByPlacement cannot match an empty or
                // whitespace placement.
                if (!placement.isBlank()) {
                    placementTagAdUnitIdMap[placement] = group
                }
            }
            // units is force-unwrapped, so a group without a units field throws here.
            for (unit in group.units!!) {
                if (mediationAdUnitIdMap[unit.channel].isNullOrEmpty()) {
                    mediationAdUnitIdMap[unit.channel] = HashMap()
                }
                // A missing or empty inner list is created before appending, so two groups of the
                // same channel and type add to one list.
                if (mediationAdUnitIdMap[unit.channel]?.get(group.type).isNullOrEmpty()) {
                    mediationAdUnitIdMap[unit.channel]?.set(group.type, ArrayList())
                }
                mediationAdUnitIdMap[unit.channel]?.get(group.type)?.add(unit.unitId)
            }
        }

        // Returning here leaves the maps filled in memory but skips SDK init and the saving below.
        if (!autoInitSDK) {
            return
        }

        // The Admob SDK is started only when the config lists at least one mediation.
        if (adData.mediations.isNotEmpty()) {
            AdmobAdManager.asInstance().initSdk(context)
        }

        // Saves the raw config and both maps as JSON in AdSpUtil, which is what the error path of
        // requestServiceConfig reads back.
        AdSpUtil.getInstance().putString("mediationConfig", Gson().toJson(adData))
        if (mediationAdUnitIdMap.isNotEmpty()) AdSpUtil.getInstance().putString("mediationAdUnitIdList", Gson().toJson(mediationAdUnitIdMap))
        if (placementTagAdUnitIdMap.isNotEmpty())  AdSpUtil.getInstance().putString("placementAdUnitIdList", Gson().toJson(placementTagAdUnitIdMap))

        //迁移数据
        if (SpUtil.getInstance().contains("mediationConfig")) {
            // Removes the same keys from SpUtil so older copies there are not left behind after
            // moving to AdSpUtil.
            SpUtil.getInstance().remove("mediationConfig")
        }
        if (SpUtil.getInstance().contains("mediationAdUnitIdList")) {
            SpUtil.getInstance().remove("mediationAdUnitIdList")
        }
        if (SpUtil.getInstance().contains("placementAdUnitIdList")) {
            SpUtil.getInstance().remove("placementAdUnitIdList")
        }
    }

    private fun initDataFromSpOrFile(context: Context, adDataStr: String, autoInitSDK: Boolean, isInActivity: Boolean) {
        // Rebuilds the state from the cached JSON saved by parseData; the maps are restored from
        // their own saved copies rather than rebuilt from the groups.
        val adData = Gson().fromJson(adDataStr, ADData::class.java)
        ReportUtil.reportUserProperty(adData.tag)
        val mediationStr = AdSpUtil.getInstance().getString("mediationAdUnitIdList", "")
        if (mediationStr.isNotEmpty()) {
            // A TypeToken is needed because the nested generic map type cannot be taken from a
            // class literal.
            val mediationMap = Gson().fromJson<HashMap<String, HashMap<String, ArrayList<String>>>>(mediationStr, object :TypeToken<HashMap<String, HashMap<String, ArrayList<String>>>>(){}.type)
                // Clearing before putAll makes the cached map replace any entries already held
                // instead of merging with them.
                mediationAdUnitIdMap.clear()
                mediationAdUnitIdMap.putAll(mediationMap)
        }
        val placementStr = AdSpUtil.getInstance().getString("placementAdUnitIdList")
        if (placementStr.isNotEmpty()) {
            val placementMap = Gson().fromJson<HashMap<String, BaseGroup>>(placementStr, object :TypeToken<HashMap<String, BaseGroup>>(){}.type)
            placementTagAdUnitIdMap.clear()
            placementTagAdUnitIdMap.putAll(placementMap)
        }

        // The cached data is loaded either way; only the SDK init below depends on autoInitSDK.
        if (!autoInitSDK) {
            return
        }

        if (adData.mediations.isNotEmpty()) {
            AdmobAdManager.asInstance().initSdk(context)
        }

    }

    private fun loadLocalAdConfig(context: Context, autoInitSDK: Boolean) {
        // No scheduler is set, so the asset read runs on the calling thread, which is the
        // computation thread from the request error callback.
        Flowable.just("config/localAdConfig.json")
            .map {
                return@map context.assets.open(it).bufferedReader().use { reader -> reader.readText() }
            }
            .subscribe({
                // An empty or blank asset file is logged and ignored, so no maps are filled.
                if (it.isNullOrBlank()) {
                    LogUtil.e("SDK-AD","config/localAdConfig.json not found")
                    return@subscribe
                }
                LogUtil.d("SDK-AD", "获取本地数据成功 $it")
                val adData = Gson().fromJson(it, ADData::class.java)
                ReportUtil.reportUserProperty(adData.tag)

                reportSdkRequest(0)

                parseData(context, adData, autoInitSDK, context is Activity)
            }, {
                it.printStackTrace()
                LogUtil.e( "SDK-AD","config/test.json not found ")
            })
    }


    /**
     * Preloads ads with the Admob classes; with no Admob interstitial list the method returns at
     * once, and with no reward list the banner step is skipped.
     */
    fun loadAllAd(activity: Activity) {
        val interstitialUnitIds = mediationAdUnitIdMap["Admob"]?.get("interstitial") ?: return
        interstitialUnitIds.forEach {
            LogUtil.d("SDK-AD", "Interstitial unitId:$it")
        }
        AdmobInterstitialAd.asInstance().createInterstitialAd(activity, interstitialUnitIds)

        val rewardUnitIds = mediationAdUnitIdMap["Admob"]?.get("reward") ?: return
        rewardUnitIds.forEach {
            LogUtil.d("SDK-AD", "Reward unitId:$it")
        }
        AdmobRewardAd.asInstance().createRewardAd(activity, rewardUnitIds)

        // The banner uses only the first unit of the group tagged "admob_banner".
        getUnitsByPlacement("admob_banner")?.run {
            LogUtil.d("SDK-AD", "CollapsibleBanner unitId:${this.units!![0].unitId}")
            CollapsibleBannerManager.asInstance().load(activity, this.units!![0].unitId, WeakReference(activity))
        }


    }

    /**
     * True if any unit in the placement's group is ready; units whose channel is not "Admob" or
     * whose type is not interstitial or reward count as not ready.
     */
    fun isAdReady(placement: String):Boolean {
        return isReadyAndShow(placement) { channel, type, adUnitId, isFirstAd ->
            var isReady = false
            when(channel){
                "Admob" ->{
                    when (type) {
                        "interstitial" ->{
                            isReady = AdmobInterstitialAd.asInstance().isInterstitialReady(adUnitId, placement)
                        }
                        "reward" ->{
                            isReady = AdmobRewardAd.asInstance().isRewardReady(adUnitId, placement)
                        }
                    }
                }
            }
            isReady
        }
    }

    /**
     * Releases each unit of the placement's group according to the group's type; an unknown
     * placement does nothing.
     */
    fun releaseAd(placement: String) {
        getUnitsByPlacement(placement)?.run {
            units!!.forEach {unit ->
                when(unit.channel){
                    "Admob" ->{
                        when (this.type) {
                            "interstitial" ->{
                                AdmobInterstitialAd.asInstance().releaseAd(unit.unitId)
                            }
                            "reward" ->{
                                AdmobRewardAd.asInstance().releaseAd(unit.unitId)
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Banner display goes straight to CollapsibleBannerManager with the placement and does not use
     * the placement map.
     */
    fun displayBanner(placement: String, activity: Activity) {
        CollapsibleBannerManager.asInstance().displayBanner(activity, placement)
    }

    fun hiddenBanner(placement: String, activity: Activity) {
        CollapsibleBannerManager.asInstance().hiddenBanner(activity, placement)
    }

    /**
     * Tries the group's units in config order and stops at the first one whose show call returns
     * true, which is also the return value.
     */
    fun showAd(placement: String, activity: Activity):Boolean {
        return isReadyAndShow(placement) { channel, type, adUnitId, isFirstAd ->
            LogUtil.d("SDK-AD", "placement=【$placement】,广告类型为【$type】, id = 【${adUnitId}】的广告show成功")

            var isReady = false
            when(channel){
                "Admob" ->{
                    when (type) {
                        "interstitial" ->{
                            // The interstitial is shown under the placement returned by
                            // updatePlacement, not under the raw placement passed in.
                            val admobPlacement = AdmobInterstitialAd.asInstance().updatePlacement(placement)
                            isReady = AdmobInterstitialAd.asInstance().showInterstitialAd(WeakReference(activity), adUnitId, admobPlacement, isFirstAd)
                        }
                        "reward" ->{
                            isReady = AdmobRewardAd.asInstance().showRewardAd(WeakReference(activity), adUnitId, placement, isFirstAd)
                        }
                    }

                    if (isReady) {
                        LogUtil.d("SDK-AD", "admob 广告类型为【$type】, id = 【${adUnitId}】的广告show成功")
                    }
                }
            }
            isReady
        }
    }

    /**
     * Calls action for each unit in order and passes isFirstAd as true only for index 0; with
     * units A and B where A fails and B succeeds, the calls are (A, true) and then (B, false), and
     * the result is true.
     */
    private fun isReadyAndShow(placement: String,
                               action: (channel: String, type: String, adUnitId: String,isFirstAd: Boolean) -> Boolean): Boolean {
        getUnitsByPlacement(placement)?.run {
            units!!.forEachIndexed { index, unit ->
                val isSuccess = action(unit.channel, type, unit.unitId,  index == 0)
                if (isSuccess) {
                    return isSuccess
                }
            }
        }
        return false
    }

    /**
     * Returns null when the placement is unknown or its group has no units, so callers only see
     * groups with at least one unit.
     */
    private fun getUnitsByPlacement(placement: String): BaseGroup? {
        var baseGroup: BaseGroup? = null
        if (placementTagAdUnitIdMap.containsKey(placement)) {
            baseGroup = placementTagAdUnitIdMap[placement]
            if (baseGroup?.units.isNullOrEmpty()) {
                return null
            }
        }
        return baseGroup
    }

    /**
     * Sends the adsdk_init event with the config source under the key "isNew": 1 for the server
     * and 0 for the cache or the asset.
     */
    private fun reportSdkRequest(requestSuccess: Int) {
        LogUtil.d("SDK-AD", "上报埋点 requestSuccess =  $requestSuccess")
        val bundle = Bundle()
        bundle.putInt("isNew", requestSuccess)
        ReportUtil.report("adsdk_init", bundle)
    }
}
