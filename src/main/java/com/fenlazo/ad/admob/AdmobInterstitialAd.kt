/*
 * Keeps at most one loaded AdMob interstitial per ad unit id, loading each one, retrying failed
 * loads with exponential backoff, showing ads and reporting their events. createInterstitialAd
 * waits for SDK initialization and then calls loadInterstitialAd for each id not yet known.
 * onAdLoaded stores the ad in a BidderInterstitialAd entry in mInterstitialAdMap.
 * showInterstitialAd attaches a full-screen callback that clears the ad after dismissal or a show
 * failure, sends placement plus "_true" to Unity, and schedules a reload. mInterstitialAttemptMap
 * holds the retry count for each id, which sets the backoff delay.
 */
package com.fenlazo.ad.admob

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.fenlazo.AndroidCallUnityHelper
import com.fenlazo.ad.IAdListener
import com.fenlazo.ad.bean.BidderInterstitialAd
import com.fenlazo.ad.utils.ReportUtil
import com.fenlazo.log.LogUtil
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlin.math.pow

class AdmobInterstitialAd {

    private val TAG = "SDK-AD"
    companion object {
        private var instance: AdmobInterstitialAd? = null

        private fun getInstance(): AdmobInterstitialAd? {
            if (instance == null) {
                instance =
                    AdmobInterstitialAd()
            }
            return instance
        }

        @Synchronized
        fun asInstance(): AdmobInterstitialAd {
            return getInstance()!!
        }
    }

    /**
     * The entry is keyed by ad unit id and created on the first successful load, then reused. A
     * null admobInterstitialAd in the entry means the id is not ready to show.
     */
    private val mInterstitialAdMap by lazy {
        HashMap<String, BidderInterstitialAd>()
    }

    /**
     * Seeded at 0 by loadInterstitialAd, incremented by every reloadInterstitialAd call, set to -1
     * after a show failure, and removed only by releaseAd.
     */
    private val mInterstitialAttemptMap by lazy {
        HashMap<String, Int>()
    }

    /**
     * Replaces the callback on every show, so events use the placement passed to the latest
     * showInterstitialAd call. reloadCall runs after both dismissal and show failure.
     */
    private fun setInterstitialListener(
        admobInterstitialAd: InterstitialAd,
        placement: String,
        reloadCall: () -> Unit
    ) {
        admobInterstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                LogUtil.d(TAG, "admob Ad was clicked.")
                ReportUtil.reportAdEvent(
                    "adsdk_click", "", admobInterstitialAd.adUnitId, "", getCurrPlacement(
                        admobInterstitialAd.adUnitId
                    ), "interstitial"
                )
            }

            override fun onAdDismissedFullScreenContent() {

                LogUtil.d(TAG, "admob Ad dismissed fullscreen content.")

                // Clearing the ad makes isInterstitialReady return false until a reload succeeds.
                // The listener's close receives the placement stored in extraData, not the
                // placement argument.
                mInterstitialAdMap[admobInterstitialAd.adUnitId]?.let {
                    it.admobInterstitialAd = null
                    getCurrPlacement(admobInterstitialAd.adUnitId).let { currPlacement ->
                        it.adListener?.close(currPlacement)
                    }
                }
                AndroidCallUnityHelper.setCallParams(
                    "AndroidResult",
                    "getAdDisplayedResult"
                )
                // Unity receives the placement with "_true" appended. The same string is sent on
                // failure below.
                AndroidCallUnityHelper.invokeMethod(placement + "_true")
                reloadCall()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                LogUtil.e(TAG, "admob Ad failed to show fullscreen content. " + adError.message )
                mInterstitialAdMap[admobInterstitialAd.adUnitId]?.admobInterstitialAd = null
                // A value of -1 makes the next reload compute attempts = 0, so the retry waits 2^0
                // = 1 second.
                mInterstitialAttemptMap[admobInterstitialAd.adUnitId] = -1
                AndroidCallUnityHelper.setCallParams(
                    "AndroidResult",
                    "getAdDisplayedResult"
                )
                AndroidCallUnityHelper.invokeMethod(placement + "_true")
                reloadCall()
            }

            override fun onAdImpression() {
                LogUtil.d(TAG, "admob onAdImpression")
            }

            override fun onAdShowedFullScreenContent() {
                LogUtil.d(TAG, "admob onAdShowedFullScreenContent.")

                ReportUtil.reportAdEvent(
                    "adsdk_displayed",
                    "",
                    admobInterstitialAd.adUnitId,
                    "",
                    getCurrPlacement(admobInterstitialAd.adUnitId),
                    "interstitial"
                )
            }
        }
    }

    /**
     * Returns "" when there is no entry or extraData has no "placement" key. The stored value is
     * cast to String.
     */
    private fun getCurrPlacement(adId: String): String {
        if (mInterstitialAdMap[adId]?.extraData?.containsKey("placement") == true) {
            return mInterstitialAdMap[adId]?.extraData?.get("placement") as String
        }
        return ""
    }

    /**
     * Returns without scheduling anything for a blank id or before SDK init, so the retry chain
     * for that id stops.
     */
    private fun reloadInterstitialAd(
        softAct: WeakReference<Activity>,
        interstitialId: String,
        listener: IAdListener? = null,
        extraData: HashMap<String, Any>? = null
    ) {
        if (interstitialId.isBlank()) return
        if (!AdmobAdManager.isInitSuccess) return
        // The counter keeps growing across retries. The first failure gives 0+1 = 1 and a 2 s
        // delay, the second gives 4 s, and from attempt 6 onward the delay stays at 64 s.
        val attempts = mInterstitialAttemptMap.getOrElse(interstitialId) {
            0
        } + 1
        mInterstitialAttemptMap[interstitialId] = attempts
        // Backoff delay: 2^attempts seconds, capped at 2^6
        val intervalMills = TimeUnit.SECONDS.toMillis(
            2.0.pow(6.coerceAtMost(attempts)).toLong()
        )
        // The retry goes back through loadInterstitialAd on the main looper, passing the same
        // listener and extraData.
        Handler(Looper.getMainLooper()).postDelayed({
            loadInterstitialAd(softAct, interstitialId, listener, extraData)
        }, intervalMills)
    }

    /**
     * A null list is ignored. Before init this polls once per second until init is done, then
     * loads only ids that are not already in the map, with no listener or extraData.
     */
    fun createInterstitialAd(activity: Activity, interstitialIds: ArrayList<String>?) {
        if (interstitialIds == null) return
        if (!AdmobAdManager.asInstance().isInitSuccess()) {
            Handler(Looper.getMainLooper()).postDelayed({
                createInterstitialAd(activity, interstitialIds)
            }, TimeUnit.SECONDS.toMillis(1))
        } else {
            val softAct = WeakReference(activity)
            interstitialIds.forEach { id ->
                if (!mInterstitialAdMap.containsKey(id))
                    loadInterstitialAd(softAct, id, null)
            }
        }
    }

    fun loadInterstitialAd(softAct: WeakReference<Activity>, interstitialId: String, listener: IAdListener? = null, extraData: HashMap<String, Any>? = null) {


        // The counter is seeded only if absent, so a retry does not reset the backoff.
        if (!mInterstitialAttemptMap.containsKey(interstitialId)) {
            mInterstitialAttemptMap[interstitialId] = 0
        }

        val adRequest: AdRequest = AdRequest.Builder().build()
        // If the activity is gone, nothing is loaded and no retry is scheduled.
        softAct.get()?.let {
            InterstitialAd.load(
                it,
                interstitialId,
                adRequest,
                object : InterstitialAdLoadCallback() {
                    // The stale ad is cleared but the entry is kept, so its listener and extraData
                    // survive the retry.
                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        // Handle the error
                        LogUtil.d(TAG, "admob InterstitialAd LoadAdError=$adError")
                        if (mInterstitialAdMap[interstitialId] != null) {
                            mInterstitialAdMap[interstitialId]?.admobInterstitialAd = null
                        }
                        reloadInterstitialAd(softAct, interstitialId, listener, extraData)
                    }

                    override fun onAdLoaded(interstitialAd: InterstitialAd) {

                        LogUtil.d(TAG, "admob InterstitialAd was loaded.")
                        // The entry is built only on the first load. On later loads the listener
                        // and extraData arguments are not applied to the existing entry.
                        if (mInterstitialAdMap[interstitialId] == null) {
                            mInterstitialAdMap[interstitialId] = BidderInterstitialAd()
                            mInterstitialAdMap[interstitialId]!!.adListener = listener
                            if (extraData != null) {
                                mInterstitialAdMap[interstitialId]!!.extraData.putAll(extraData)
                            }
                        }

                        mInterstitialAdMap[interstitialId]?.admobInterstitialAd =
                            interstitialAd
                        mInterstitialAdMap[interstitialId]?.admobInterstitialAd?.let {
                            it.onPaidEventListener = OnPaidEventListener { adValue: AdValue ->
                                val revenue: Double = adValue.valueMicros / 1000000.0
                                ReportUtil.reportAdEvent(
                                    "adsdk_revenue",
                                    "",
                                    interstitialAd.adUnitId,
                                    "",
                                    getCurrPlacement(interstitialAd.adUnitId),
                                    "interstitial",
                                    revenue
                                )
                                ReportUtil.reportAdmobRevenue(adValue)
                            }
                        }

                        ReportUtil.reportAdEvent(
                            "adsdk_filled",
                            "",
                            interstitialAd.adUnitId,
                            "",
                            getCurrPlacement(interstitialAd.adUnitId),
                            "interstitial"
                        )

                    }
                })
            // This is reported as soon as the load starts, before any callback, with an empty
            // placement.
            ReportUtil.reportAdEvent(
                "adsdk_request", "", interstitialId, "", "", "interstitial"
            )
        }
    }

    /**
     * Removes every occurrence of the marker, so "rewarded_2_interstitial_shop" becomes "shop".
     * Any other string is returned unchanged.
     */
    fun updatePlacement(oldPlacement: String): String {
        var realPlacement = oldPlacement
        if (realPlacement.contains("rewarded_2_interstitial_")) {
            realPlacement = realPlacement.replace("rewarded_2_interstitial_", "")
            return realPlacement
        }
        return oldPlacement
    }

    fun isInterstitialReady(adUnitId: String, placement: String, reportEvent: Boolean = false): Boolean {
        // The show event is reported before readiness is checked, so it is sent even when no ad is
        // ready.
        if (reportEvent) {
            ReportUtil.reportAdEvent("adsdk_show", adUnitId, "", "", placement, "interstitial", 0.0)
        }
        return mInterstitialAdMap.containsKey(adUnitId) && mInterstitialAdMap[adUnitId]!!.admobInterstitialAd != null
    }

    fun showInterstitialAd(
        softAct: WeakReference<Activity>,
        adUnitId: String,
        placement: String,
        reportEvent: Boolean = true
    ): Boolean {
        // Returns false if the activity is gone or no ad is ready. A true result only means the
        // show was posted to the UI thread.
        if (softAct.get() == null) return false
        if (isInterstitialReady(adUnitId, placement, reportEvent)) {
            mInterstitialAdMap[adUnitId]?.apply {
                // The callback is attached before show so that dismissal and failure events carry
                // this placement and trigger a reload with the entry's listener and extraData.
                setInterstitialListener(
                    admobInterstitialAd!!,
                    placement
                ) {
                    reloadInterstitialAd(softAct, adUnitId, adListener, extraData)
                }
                // The activity is read again inside the posted block, so it must still be alive
                // when the block runs.
                softAct.get()!!.runOnUiThread {
                    admobInterstitialAd?.show(softAct.get()!!)
                }
            }
        } else {
            return false
        }
        return true
    }

    /**
     * The entry is emptied and then removed from both maps, so a later createInterstitialAd call
     * loads this id again and its attempt count restarts at 0.
     */
    fun releaseAd(adUnitId: String) {
        mInterstitialAdMap[adUnitId]?.also {
            it.admobInterstitialAd = null
            it.extraData.clear()
            it.adListener = null
        }
        mInterstitialAttemptMap.remove(adUnitId)
        mInterstitialAdMap.remove(adUnitId)
    }

}
