/*
 * Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here), with only the members
 * this SDK calls. Callbacks are posted to the main looper, as the real SDK calls back. A unit id
 * of AdMob's form ca-app-pub-<digits>/<digits> fills; any other fails to load. As with the real
 * SDK, a full-screen ad is loaded on the main thread only. It pays nothing: each impression raises
 * a paid event of value 0.
 */
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

internal fun postToMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

internal fun loadError(adUnitId: String): LoadAdError? =
    if (Regex("ca-app-pub-\\d+/\\d+").matches(adUnitId)) null else LoadAdError(1, "Invalid ad unit id: $adUnitId")

internal fun <T> loadFullScreen(adUnitId: String, callback: AdLoadCallback<T>, create: () -> T) {
    check(Looper.myLooper() == Looper.getMainLooper()) { "Must be called on the main UI thread." }
    postToMain {
        val error = loadError(adUnitId)
        if (error == null) callback.onAdLoaded(create()) else callback.onAdFailedToLoad(error)
    }
}

object MobileAds {
    /**
     * This listener takes no argument, unlike the real OnInitializationCompleteListener, which
     * receives an InitializationStatus.
     */
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        postToMain { listener.onInitializationComplete() }
    }
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

class AdRequest private constructor() {
    class Builder {
        /**
         * Both arguments are ignored here, so the built request carries no extras, unlike the real
         * builder, which keeps the bundle for that adapter.
         */
        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle): Builder = this

        fun build(): AdRequest = AdRequest()
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
    }
}

open class AdError(val code: Int, val message: String) {
    override fun toString() = "${javaClass.simpleName}(code=$code, message=$message)"
}

class LoadAdError(code: Int, message: String) : AdError(code, message)

/**
 * There is no currency code here, unlike the real AdValue, which also gives one.
 */
class AdValue(val precisionType: Int, val valueMicros: Long) {
    object PrecisionType {
        const val UNKNOWN = 0
        const val ESTIMATED = 1
        const val PUBLISHER_PROVIDED = 2
        const val PRECISE = 3
    }
}

fun interface OnPaidEventListener {
    fun onPaidEvent(adValue: AdValue)
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: com.google.android.gms.ads.rewarded.RewardItem)
}

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
    open fun onAdClicked() {}
    open fun onAdImpression() {}
}

/**
 * A banner: on a fill it turns grey and counts one impression. Once destroyed it calls back no more.
 */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adSize: AdSize? = null
    private var adListener: AdListener? = null
    private var onPaidEventListener: OnPaidEventListener? = null

    fun setAdListener(listener: AdListener) {
        adListener = listener
    }

    fun setOnPaidEventListener(listener: OnPaidEventListener) {
        onPaidEventListener = listener
    }

    fun destroy() {
        adListener = null
        onPaidEventListener = null
    }

    /**
     * Loads without checking that adSize is set, and adUnitId may change between loads; the real
     * AdView throws when either is unset at loadAd or set twice.
     */
    fun loadAd(adRequest: AdRequest) {
        postToMain {
            val error = loadError(adUnitId)
            if (error != null) {
                adListener?.onAdFailedToLoad(error)
            } else {
                setBackgroundColor(Color.GRAY)
                adListener?.onAdLoaded()
                adListener?.onAdImpression()
                onPaidEventListener?.onPaidEvent(AdValue(AdValue.PrecisionType.PRECISE, 0))
            }
        }
    }
}

abstract class AdLoadCallback<T> {
    open fun onAdLoaded(ad: T) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}

open class FullScreenContentCallback {
    open fun onAdClicked() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdImpression() {}
    open fun onAdShowedFullScreenContent() {}
}

/**
 * An interstitial or rewarded ad. It shows once: showed, impression, the reward if any, then
 * dismissed, as if the user closed it at once. A second show fails to show.
 */
abstract class FullScreenAd(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    var onPaidEventListener: OnPaidEventListener? = null
    private var shown = false

    protected fun showOnce(earnReward: (() -> Unit)?) {
        val firstShow = !shown
        shown = true
        postToMain {
            val callback = fullScreenContentCallback
            if (!firstShow) {
                callback?.onAdFailedToShowFullScreenContent(AdError(3, "The ad has already been shown."))
                return@postToMain
            }
            callback?.onAdShowedFullScreenContent()
            callback?.onAdImpression()
            onPaidEventListener?.onPaidEvent(AdValue(AdValue.PrecisionType.PRECISE, 0))
            earnReward?.invoke()
            callback?.onAdDismissedFullScreenContent()
        }
    }
}
