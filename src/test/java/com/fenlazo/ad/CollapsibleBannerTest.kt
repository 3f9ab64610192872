package com.fenlazo.ad

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.fenlazo.ad.admob.CollapsibleBannerManager
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class CollapsibleBannerTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = startGame()
        loadServedAds(activity)
    }

    @After
    fun tearDown() = releasePlacements()

    private fun banners(): List<View> {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<AdView>()
    }

    @Test
    fun displayShowsOneBannerAndHideLeavesNoneShown() {
        ADManager.asInstance.displayBanner("admob_banner", activity)
        awaitMain { CollapsibleBannerManager.asInstance().isReady() }
        assertEquals(1, banners().size)
        assertEquals(View.VISIBLE, banners()[0].visibility)

        ADManager.asInstance.hiddenBanner("admob_banner", activity)
        assertTrue(banners().none { it.visibility == View.VISIBLE })
    }

    @Test
    fun isReadyFollowsTheLastLoad() {
        val banner = CollapsibleBannerManager.asInstance()
        banner.load(activity, "bad-unit", WeakReference(activity))
        awaitMain { floatWindowText().contains("adsdk_load_failed") }
        assertFalse(banner.isReady())

        ADManager.asInstance.loadAllAd(activity)
        awaitMain { banner.isReady() }
        assertTrue(floatWindowText().substringAfter("adsdk_load_failed").contains("adsdk_filled"))
    }
}
