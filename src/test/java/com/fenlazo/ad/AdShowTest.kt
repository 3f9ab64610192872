/*
 * Robolectric tests of showing, reloading and releasing ads through ADManager and the AdMob
 * classes. setUp loads the served config, so level_end and double_coin start with ready ads. The
 * listener records each callback in calls, and messages to the game are read from the log tag
 * Unity.
 */
package com.fenlazo.ad

import android.app.Activity
import android.os.Looper
import android.view.View
import com.fenlazo.ad.admob.AdmobAdManager
import com.fenlazo.ad.admob.AdmobInterstitialAd
import com.fenlazo.ad.admob.AdmobRewardAd
import com.fenlazo.ad.admob.CollapsibleBannerManager
import java.lang.ref.WeakReference
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdShowTest {
    /**
     * Both ids have the ca-app-pub-digits/digits form, so their loads fill, while bad-unit below
     * fails every load.
     */
    private val interstitialId = "ca-app-pub-2000000000000000/2000000001"
    private val rewardId = "ca-app-pub-2000000000000000/2000000002"
    /**
     * Filled in callback order by the listener; tests compare its whole content, so any extra
     * callback fails them.
     */
    private val calls = ArrayList<String>()
    private val listener = object : IAdListener {
        override fun close(placement: String) {
            calls.add("close $placement")
        }

        override fun reward(placement: String, rewarded: Boolean, extraData: HashMap<String, Any>) {
            calls.add("reward $placement $rewarded")
        }
    }
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = startGame()
        loadServedAds(activity)
    }

    @After
    fun tearDown() = releasePlacements()

    @Test
    fun loadAllAdLoadsEveryUnitAndReleaseDropsThem() {
        // Releasing empties both placements, so the waits below show that loadAllAd alone refills
        // them.
        releasePlacements()
        assertFalse(ADManager.asInstance.isAdReady("level_end"))
        assertFalse(ADManager.asInstance.isAdReady("double_coin"))

        ADManager.asInstance.loadAllAd(activity)
        awaitMain { ADManager.asInstance.isAdReady("level_end") && ADManager.asInstance.isAdReady("double_coin") }
        // A placement absent from the config stays not ready even after loadAllAd.
        assertFalse(ADManager.asInstance.isAdReady("unknown_placement"))
    }

    @Test
    fun loadAllAdBeforeInitLoadsOnTheMainThreadOnceInitIsDone() {
        releasePlacements()
        // With init marked incomplete, loadAllAd cannot load at once; the test expects the loads
        // to run on the main looper once init is flagged done.
        AdmobAdManager.isInitSuccess = false
        ADManager.asInstance.loadAllAd(activity)
        AdmobAdManager.isInitSuccess = true
        // Advances the main looper's clock by one second so work that loadAllAd queued with a
        // delay can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        awaitMain { ADManager.asInstance.isAdReady("level_end") && ADManager.asInstance.isAdReady("double_coin") }
    }

    @Test
    fun interstitialShowsReportsTellsListenerAndUnityThenReloads() {
        // Frees the served level_end ad so that the ad loaded next, with this test's listener, is
        // the one shown.
        ADManager.asInstance.releaseAd("level_end")
        // The extra data names level_end, the placement that close reports below.
        AdmobInterstitialAd.asInstance().loadInterstitialAd(WeakReference(activity), interstitialId, listener,
            hashMapOf("placement" to "level_end"))
        awaitMain { ADManager.asInstance.isAdReady("level_end") }

        // Another placement name is shown here; the test expects the listener to get level_end
        // from the load's extra data and the game to be told double_coin.
        assertTrue(ADManager.asInstance.showAd("rewarded_2_interstitial_double_coin", activity))
        awaitMain { calls.isNotEmpty() }

        assertEquals(listOf("close level_end"), calls)
        // The message names the placement and the show's outcome, true for a completed show.
        assertEquals(listOf("AndroidResult.getAdDisplayedResult(double_coin_true)"), unityMessages())
        // Revenue is reported after the show's callbacks, so it is waited for separately.
        awaitMain { floatWindowText().contains("Ad_Impression_Revenue") }
        listOf("adsdk_show", "adsdk_displayed", "adsdk_revenue").forEach { assertTrue(it, floatWindowText().contains(it)) }
        // The shown ad is dropped at once and reloaded only after a delay, so two seconds of
        // looper time pass before it is ready again.
        assertFalse(ADManager.asInstance.isAdReady("level_end"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(ADManager.asInstance.isAdReady("level_end"))
    }

    @Test
    fun rewardedShowPaysTheEarnedRewardAndTellsUnity() {
        ADManager.asInstance.releaseAd("double_coin")
        AdmobRewardAd.asInstance().loadRewardAd(WeakReference(activity), rewardId, listener)
        awaitMain { ADManager.asInstance.isAdReady("double_coin") }

        assertTrue(ADManager.asInstance.showAd("double_coin", activity))
        awaitMain { calls.isNotEmpty() }

        // Each first show earns the reward, so rewarded is true.
        assertEquals(listOf("reward double_coin true"), calls)
        assertEquals(listOf("AndroidResult.getAdDisplayedResult(double_coin_true)"), unityMessages())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(ADManager.asInstance.isAdReady("double_coin"))
    }

    @Test
    fun rewardedShowThatFailsTellsUnityFalse() {
        assertTrue(ADManager.asInstance.showAd("double_coin", activity))
        // The same ad again, before the first show is over: the SDK refuses to show it twice.
        assertTrue(ADManager.asInstance.showAd("double_coin", activity))
        // The second show fails, so the game's second message carries false.
        awaitMain { unityMessages().size == 2 }

        assertEquals("AndroidResult.getAdDisplayedResult(double_coin_false)", unityMessages()[1])
        // A failed show also drops the ad instead of keeping it.
        assertFalse(ADManager.asInstance.isAdReady("double_coin"))
    }

    @Test
    fun failedInterstitialLoadsRetryWithAGrowingWait() {
        AdmobAdManager.asInstance().initSdk(activity)
        // Counts request reports for bad-unit in the float window, one per load attempt.
        fun requests() = floatWindowText().lines().count { it.contains("adsdk_request") && it.contains("bad-unit") }
        val activityRef = WeakReference(activity)
        AdmobInterstitialAd.asInstance().loadInterstitialAd(activityRef, "bad-unit")
        val looper = shadowOf(Looper.getMainLooper())
        // idle runs only work that is due now, which is the first attempt.
        looper.idle()
        assertEquals(1, requests())

        // The waits grow: the second attempt comes 2 s after the first failure and the third 4 s
        // after the second, so nothing comes at 3 s and one comes at 4 s.
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(2, requests())
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(2, requests())
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(3, requests())
        // The activity is gone by the next retry: nothing is loaded, and nothing throws.
        activityRef.clear()
        // Eight seconds would cover a doubled wait; with the reference cleared, the retry loads
        // nothing.
        looper.idleFor(Duration.ofSeconds(8))
        assertEquals(3, requests())
        // Releases the unit so the shared singleton does not carry it into later tests.
        AdmobInterstitialAd.asInstance().releaseAd("bad-unit")
    }

    @Test
    fun bannerDisplayShowsOneBannerAndHideLeavesNoneShown() {
        ADManager.asInstance.displayBanner("admob_banner", activity)
        awaitMain { CollapsibleBannerManager.asInstance().isReady() }
        // The served config's banner is one AdView added straight to the content view.
        assertEquals(1, banners(activity).size)
        assertEquals(View.VISIBLE, banners(activity)[0].visibility)

        ADManager.asInstance.hiddenBanner("admob_banner", activity)
        // The check lets the view stay attached, as long as none is visible.
        assertTrue(banners(activity).none { it.visibility == View.VISIBLE })
    }

    @Test
    fun bannerIsReadyFollowsTheLastLoad() {
        val banner = CollapsibleBannerManager.asInstance()
        // A failing unit id is loaded first to clear the loaded flag.
        banner.load(activity, "bad-unit", WeakReference(activity))
        awaitMain { floatWindowText().contains("adsdk_load_failed") }
        assertFalse(banner.isReady())

        ADManager.asInstance.loadAllAd(activity)
        awaitMain { banner.isReady() }
        // A fill report after the failure shows that the later load, not an earlier one, set the
        // flag.
        assertTrue(floatWindowText().substringAfter("adsdk_load_failed").contains("adsdk_filled"))
    }
}
