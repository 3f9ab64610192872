/*
 * Starts the AdMob SDK once through a lazily created singleton and records completion in a shared
 * companion flag that the interstitial code checks before loading or retrying. The flag is only
 * set inside the initialization callback.
 */
package com.fenlazo.ad.admob

import android.app.Activity
import android.content.Context
import com.fenlazo.ad.ADManager
import com.fenlazo.log.LogUtil
import com.google.android.gms.ads.MobileAds

class AdmobAdManager {

    companion object {
        private var instance: AdmobAdManager? = null

        var isInitSuccess: Boolean = false

        private fun getInstance(): AdmobAdManager? {
            if (instance == null) {
                instance =
                    AdmobAdManager()
            }
            return instance
        }

        @Synchronized
        fun asInstance(): AdmobAdManager {
            return getInstance()!!
        }
    }

    fun initSdk(context: Context) {
        MobileAds.initialize(context) {
            LogUtil.d("SDK-AD", "admob  sdk init completed!!!")
            isInitSuccess = true
            // All ads are loaded only when initialization was given an Activity; with any other
            // Context the flag is still set but nothing loads.
            if (context is Activity) {
                ADManager.asInstance.loadAllAd(context)
            }
        }

    }

    fun isInitSuccess(): Boolean {
        return isInitSuccess
    }
}
