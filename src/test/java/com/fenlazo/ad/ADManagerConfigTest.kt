/*
 * Robolectric tests of where ADManager.requestServiceConfig gets its ad config: from the server,
 * from the stored copy when the server errs, and from the bundled config when nothing answers and
 * nothing is stored. Each test starts a fresh game activity, and tearDown releases the placements
 * because the SDK's singletons outlive a test.
 */
package com.fenlazo.ad

import android.app.Activity
import android.content.Context
import com.fenlazo.SpUtil
import com.fenlazo.ad.utils.AdSpUtil
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ADManagerConfigTest {
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = startGame()
    }

    @After
    fun tearDown() = releasePlacements()

    @Test
    fun serverConfigIsParsedStoredAndItsAdsLoad() {
        // Seeds the key in the general fenlazo_sp store; the asserts below expect it gone
        // afterwards and the config kept in the ad store instead.
        activity.getSharedPreferences("fenlazo_sp", Context.MODE_PRIVATE).edit()
            .putString("mediationConfig", "old").commit()
        val server = configServer(MockResponse().setBody(servedConfig()))

        ADManager.asInstance.requestServiceConfig(activity, "user1", 3)
        awaitMain { ADManager.asInstance.isAdReady("level_end") && ADManager.asInstance.isAdReady("double_coin") }
        awaitMain { floatWindowText().contains("adsdk_init") }

        // userId user1 and days 3 come straight from the call arguments; the path is read from the
        // one request the server received.
        assertEquals("/ad/config?appId=YOUR_APP_ID&userId=user1&country=US&version=1.0&days=3", server.takeRequest().path)
        assertTrue(AdSpUtil.getInstance().getString("mediationConfig").contains("served"))
        assertTrue(AdSpUtil.getInstance().getString("placementAdUnitIdList").contains("level_end"))
        assertFalse(SpUtil.getInstance().contains("mediationConfig"))
        assertTrue(floatWindowText().contains("AD UserProperty: adSdkTags -->served"))
        // In these tests isNew=1 goes with a config taken from the server, while both fallback
        // tests wait for isNew=0.
        assertTrue(floatWindowText().contains("AD : adsdk_init -->Bundle[{isNew=1}]"))
        server.shutdown()
    }

    @Test
    fun failingServerFallsBackToTheStoredConfig() {
        loadServedAds(activity)
        releasePlacements()
        val server = configServer(MockResponse().setResponseCode(500))

        ADManager.asInstance.requestServiceConfig(activity, "user1", 3)
        // The earlier load in this test logged isNew=1, so waiting for isNew=0 waits for the
        // fallback's own reports.
        awaitMain { ADManager.asInstance.isAdReady("level_end") && floatWindowText().contains("isNew=0") }

        // Only text after the first load's report is checked, so the tag reported by the fallback
        // must be the stored served one, not the bundled local one.
        val afterFailure = floatWindowText().substringAfter("isNew=1")
        assertTrue(afterFailure.contains("-->served"))
        assertFalse(afterFailure.contains("-->local"))
        server.shutdown()
    }

    @Test
    fun unreachableServerWithNothingStoredUsesTheBundledConfig() {
        // Starting and then shutting down a server leaves the property pointing at a port that no
        // longer answers, so the config request fails to connect.
        configServer(MockResponse()).shutdown()

        ADManager.asInstance.requestServiceConfig(activity, "user1", 3)
        awaitMain { ADManager.asInstance.isAdReady("level_end") && floatWindowText().contains("isNew=0") }

        assertTrue(floatWindowText().contains("AD UserProperty: adSdkTags -->local"))
        assertTrue(AdSpUtil.getInstance().getString("mediationConfig").contains("local"))
    }
}
