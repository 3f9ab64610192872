/*
 * Checks ReportUtil through the float window text. Nothing appears until FirebaseManager's flag is
 * set. Revenue from AdMob and AppLovin is summed in the ad store and reported once the total
 * reaches one cent.
 */
package com.fenlazo.ad

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.fenlazo.SpUtil
import com.fenlazo.ad.utils.AdSpUtil
import com.fenlazo.ad.utils.ReportUtil
import com.fenlazo.firebase.FirebaseManager
import com.google.android.gms.ads.AdValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ReportUtilTest {

    @Test
    fun reportsReachTheFloatWindowOnlyAfterFirebaseInit() {
        val activity = startGame()
        // startGame set the flag; clearing it makes these reports arrive as if before Firebase
        // started.
        FirebaseManager.initSuccess = false
        ReportUtil.report("before_init", null)
        ReportUtil.reportUserProperty("early_tag")
        // A condition that is already true runs one pass of the looper, so posted appendReport
        // lines land before the text is read.
        awaitMain { true }
        assertEquals("", floatWindowText())

        FirebaseManager.init(activity)
        ReportUtil.report("after_init", null)
        ReportUtil.reportAdEvent("adsdk_click", unitId = "unit1", format = "banner")
        ReportUtil.reportUserProperty("vip")
        ReportUtil.reportInterstitialAdLoadFailed(3)
        awaitMain { true }
        val lines = floatWindowText().lines()
        // Each report becomes one line, AD : name -->bundle, and a null bundle shows as null.
        assertEquals("AD : after_init -->null", lines[0])
        assertTrue(lines[1], lines[1].startsWith("AD : adsdk_click -->") && lines[1].contains("unitId=unit1"))
        assertEquals("AD UserProperty: adSdkTags -->vip", lines[2])
        // The error code is sent under error_code in a test_interstitial_ad_load_failed event.
        assertEquals("AD : test_interstitial_ad_load_failed -->Bundle[{error_code=3}]", lines[3])
    }

    @Test
    fun revenueIsTotalledAcrossNetworksAndReportedAtOneCent() {
        startGame()
        // Set directly, since no config request ran here to hand over a context.
        SpUtil.context = RuntimeEnvironment.getApplication()
        // 4000 micros is 0.004 currency units, below one cent, so the amount is only stored.
        ReportUtil.reportAdmobRevenue(AdValue(AdValue.PrecisionType.ESTIMATED, 4000))
        assertEquals(0.004f, AdSpUtil.getInstance().getFloat("TaichiTroasCache", 0f), 1e-6f)

        // Adding 0.007 makes 0.011, at least 0.01, so one Total_Ads_Revenue_001 report is sent and
        // the stored total goes back to 0.
        ReportUtil.reportApplovinRevenue(object : MaxAd {
            override val revenue = 0.007
            override val networkName = "AppLovin"
            override val format = MaxAdFormat("REWARDED")
            override val adUnitId = "max1"
        })
        awaitMain { true }
        assertEquals(0f, AdSpUtil.getInstance().getFloat("TaichiTroasCache", 0f))
        val text = floatWindowText()
        // The AdMob impression report carries the precision type by name.
        assertTrue(text, text.contains("precisionType=ESTIMATED"))
        assertTrue(text.contains("AD : ad_impression -->"))
        assertEquals(1, text.lines().count { it.startsWith("AD : Total_Ads_Revenue_001") })
    }
}
