/*
 * Loads, holds and shows AdMob rewarded ads, one per ad unit id, and reports request, fill, show,
 * click and revenue events for each. Two maps hold the shared state: a holder per unit that
 * carries the loaded ad, its listener and extra data, and an attempt count that sets the retry
 * delay. A failed load, a failed show or a dismissal clears the holder's ad and posts a reload to
 * the main looper with exponential backoff. Before each show a full-screen callback is installed
 * that reports the outcome to Unity as "<placement>_true" or "_false" and pays the reward to the
 * listener only once the ad is dismissed.
 */
package com.fenlazo.ad.admob

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.fenlazo.AndroidCallUnityHelper
import com.fenlazo.ad.IAdListener
import com.fenlazo.ad.bean.BidderRewardAd
import com.fenlazo.ad.utils.ReportUtil
import com.fenlazo.log.LogUtil
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class AdmobRewardAd {
    private val TAG = "SDK-AD"

    /**
     * A holder is created only on the first successful load, so a unit whose loads have all failed
     * has no entry and isRewardReady returns false for it.
     */
    private val mRewardAdMap: HashMap<String, BidderRewardAd> by lazy { HashMap() }
    /**
     * Retry counter per unit; after a dismissal it is set to -1, so the next reload computes
     * attempts 0 and waits 2^0 = 1 s.
     */
    private val mRewardAttemptMap: HashMap<String, Int> by lazy { HashMap() }

    /**
     * Called just before every show, so each show gets a fresh callback bound to its own
     * placement; reloadCall schedules the backoff reload.
     */
    private fun setRewardListener(rewardedAd: RewardedAd, placement : String, reloadCall : ()->Unit) {
        rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                LogUtil.e(TAG, "rewardedAd onAdShowedFullScreenContent.")

                ReportUtil.reportAdEvent(
                    "adsdk_displayed",
                    unitId = rewardedAd.adUnitId,
                    placementName = getCurrPlacement(rewardedAd.adUnitId),
                    format = "reward"
                )
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // Called when fullscreen content failed to show.
                // Make sure to set your reference to null so you don't
                // show it a second time.
                LogUtil.e(TAG, "rewardedAd failed to show fullscreen content. ${adError.message}")

                AndroidCallUnityHelper.setCallParams(
                    "AndroidResult",
                    "getAdDisplayedResult"
                )
                // Unity gets the placement with "_false" through getAdDisplayedResult so it can
                // tell a failed show apart.
                AndroidCallUnityHelper.invokeMethod("${placement}_false")

                // Clearing the ad makes isRewardReady false until the reload delivers a new one.
                mRewardAdMap[rewardedAd.adUnitId]?.admobRewardAd = null
                reloadCall.invoke()
            }

            override fun onAdImpression() {
                LogUtil.e(TAG, "rewardedAd onAdImpression")
            }

            override fun onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                LogUtil.d(TAG, "rewardedAd dismissed fullscreen content.")

                // The reward goes out here rather than in the show callback, so the listener fires
                // only after the ad closes; the flag is reset so the next show starts clean.
                mRewardAdMap[rewardedAd.adUnitId]?.let {
                    it.admobRewardAd = null

                    if (it.userEarnedReward) {
                        it.adListener?.reward(getCurrPlacement(rewardedAd.adUnitId), true, it.extraData)
                    }
                    it.userEarnedReward = false
                }
                AndroidCallUnityHelper.setCallParams(
                    "AndroidResult",
                    "getAdDisplayedResult"
                )
                // Reports "_true" on every dismissal, whether or not userEarnedReward was set.
                AndroidCallUnityHelper.invokeMethod("${placement}_true")

                mRewardAttemptMap[rewardedAd.adUnitId] = -1
                reloadCall.invoke()
            }

            override fun onAdClicked() {
                LogUtil.d(TAG, "rewardedAd was clicked.")
                ReportUtil.reportAdEvent(
                    "adsdk_click",
                    unitId = rewardedAd.adUnitId,
                    placementName = getCurrPlacement(rewardedAd.adUnitId),
                    format = "reward"
                )
            }
        }
    }

    /**
     * Reads the placement that showRewardAd stored in extraData; returns "" when the holder, its
     * extraData or the key is missing, as for events sent before any show.
     */
    private fun getCurrPlacement(adId : String): String {
        var data = mRewardAdMap[adId]?.extraData

        if (data != null && data.containsKey(PLACEMENT)) {
            return data[PLACEMENT] as String
        }

        return ""
    }

    private fun reloadRewardId(
        softAct: WeakReference<Activity?>,
        rewardId: String,
        listener: IAdListener? = null
    ) {
        if (rewardId.isBlank()) {
            return
        }

        // Example: the count starts at 0, so the first failure waits 2 s, the second 4 s, and from
        // the sixth on 64 s.
        val attempts = (mRewardAttemptMap[rewardId] ?: 0) + 1
        mRewardAttemptMap[rewardId] = attempts
        // Exponential backoff, capped at 2^6 seconds
        val delay = TimeUnit.SECONDS.toMillis(
            Math.pow(
                2.0,
                attempts.coerceAtMost(6).toDouble()
            ).toLong()
        )
        // loadRewardAd returns silently if the Activity is gone or init has not succeeded, and
        // that ends the retry chain.
        Handler(Looper.getMainLooper()).postDelayed({
            loadRewardAd(softAct, rewardId, listener)
        }, delay)
    }

    fun createRewardAd(activity: Activity, rewardIds: ArrayList<String>?) {
        if (rewardIds == null) {
            return
        }

        // Loads are retried once a second, on the main thread, until the manager reports a
        // successful init.
        if (!AdmobAdManager.asInstance().isInitSuccess()) {
            Handler(Looper.getMainLooper()).postDelayed({
                createRewardAd(activity, rewardIds)
            }, TimeUnit.SECONDS.toMillis(1))
            return
        }

        // A weak reference keeps pending retries from holding the Activity; ids that already have
        // a holder are not loaded again.
        val actRf = WeakReference<Activity?>(activity)
        for (id in rewardIds) {
            if (!mRewardAdMap.containsKey(id)) {
                loadRewardAd(actRf, id)
            }
        }
    }

    fun loadRewardAd(
        softAct: WeakReference<Activity?>,
        rewardId: String,
        listener: IAdListener? = null
    ) {
        if (softAct.get() == null) {
            return
        }

        // Unlike createRewardAd, this does not wait for init; it just returns and schedules no
        // retry.
        if (!AdmobAdManager.isInitSuccess) {
            return
        }

        LogUtil.d(TAG, "Admob rewardAd start load unitedId:$rewardId")

        // An existing count is kept, so the backoff grows across consecutive failures.
        if (!mRewardAttemptMap.containsKey(rewardId)) {
            mRewardAttemptMap[rewardId] = 0
        }

        val adRequest = AdRequest.Builder().build()
        RewardedAd.load(softAct.get()!!, rewardId, adRequest, object : RewardedAdLoadCallback() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                LogUtil.d(TAG, adError.toString())
                // Only a holder that already exists is cleared; a failed load never creates one.
                if ( mRewardAdMap[rewardId] != null) {
                    mRewardAdMap[rewardId]?.admobRewardAd = null
                }

                reloadRewardId(softAct, rewardId, listener)
            }

            override fun onAdLoaded(rewardedAd: RewardedAd) {
                LogUtil.d(TAG, "Admob reward was loaded.")

                // The holder is made once, so a listener passed to later loads of the same unit is
                // ignored.
                if ( mRewardAdMap[rewardId] == null) {
                    mRewardAdMap[rewardId] = BidderRewardAd().apply {
                        adListener = listener
                    }
                }
                mRewardAdMap[rewardId]?.admobRewardAd = rewardedAd

                mRewardAdMap[rewardId]?.admobRewardAd?.onPaidEventListener = OnPaidEventListener { adValue ->
                    val revenue: Double = (adValue.valueMicros).toDouble()/ 1000000
                    ReportUtil.reportAdEvent(
                        "adsdk_revenue",
                        "",
                        rewardedAd.adUnitId,
                        "",
                        getCurrPlacement(rewardedAd.adUnitId),
                        "reward",
                        revenue
                    )
                    ReportUtil.reportAdmobRevenue(adValue)
                }

                ReportUtil.reportAdEvent(
                    "adsdk_filled",
                    "",
                    rewardedAd.adUnitId,
                    "",
                    getCurrPlacement(rewardedAd.adUnitId),
                    "reward"
                )
            }
        })

        // Sent right after the asynchronous load starts, so it goes out before either load
        // callback runs.
        ReportUtil.reportAdEvent(
            "adsdk_request",
            "",
            rewardId,
            "",
            getCurrPlacement(rewardId),
            "reward"
        )
    }

    fun isRewardReady(adUnitId: String, placement: String, reportEvent: Boolean = false): Boolean {
        // With reportEvent set, adsdk_show is logged even when the ad turns out not to be ready,
        // so every show attempt is counted.
        if (reportEvent) {
            ReportUtil.reportAdEvent(
                "adsdk_show",
                "",
                adUnitId,
                "",
                placement,
                "reward",
                0.0
            )
        }

        // Ready means a holder exists and it holds a loaded ad.
        return mRewardAdMap.containsKey(adUnitId) && (mRewardAdMap[adUnitId]!!.admobRewardAd != null)
    }

    fun showRewardAd(softAct: WeakReference<Activity?>, adUnitId: String, placement: String, reportEvent : Boolean = true): Boolean {
        if (softAct.get() == null) {
            return false
        }
        if (isRewardReady(adUnitId, placement, reportEvent)) {
            mRewardAdMap[adUnitId]?.let{
                it.userEarnedReward = false
                // The reload callback captures this holder's listener, so ads loaded after this
                // show keep the same listener.
                setRewardListener(it.admobRewardAd!!, placement, reloadCall = { reloadRewardId(softAct, adUnitId, it.adListener)})
                // Stores the placement under the same key as PLACEMENT, so that later display,
                // click and revenue events carry it; nothing is stored if extraData is null.
                it.extraData?.put("placement", placement)
                // show runs on the UI thread; the method returns true once this is scheduled,
                // before the ad appears.
                softAct.get()!!.runOnUiThread {
                    it.admobRewardAd?.show(softAct.get()!!) { _ ->
                        LogUtil.d(TAG, "rewardAd User earned the reward.")
                        it.userEarnedReward = true
                    }
                }
            }
            return true
        }
        return false
    }

    /**
     * With both entries removed, the next load starts with attempt 0 and a new holder; reloads
     * that were already posted still run.
     */
    fun releaseAd(adUnitId: String) {
        mRewardAdMap[adUnitId]?.apply {
            admobRewardAd = null
            extraData?.clear()
            adListener = null
        }

        mRewardAttemptMap.remove(adUnitId)
        mRewardAdMap.remove(adUnitId)
    }

    companion object {
        /**
         * Lazily created single instance, handed out by the synchronized asInstance().
         */
        private var instance: AdmobRewardAd? = null
        private val asInstance: AdmobRewardAd
            get() {
                if (instance == null) {
                    instance = AdmobRewardAd()
                }
                return instance!!
            }

        @Synchronized
        fun asInstance(): AdmobRewardAd {
            return asInstance
        }

        const val PLACEMENT = "placement"
    }
}
