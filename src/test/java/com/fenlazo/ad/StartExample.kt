/*
 * Runs the whole game path once and prints what happens. It fetches the config, waits for the
 * chosen placements and the banner, and shows each placement. It then displays and hides the
 * banner and dumps the float window.
 */
package com.fenlazo.ad

import android.view.View
import com.fenlazo.ad.admob.CollapsibleBannerManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Plays the game's part, as Unity would, against the config server that fenlazo.ad.server names;
 * the placements to show are the system property "placements". Not part of the test run: the
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun playTheGame() {
        // What reaches Unity shows as the lines of the tag "Unity".
        ShadowLog.stream = System.out
        val activity = startGame()
        // Defaults to the two placements the tests use; a comma list such as level_end,double_coin
        // picks others.
        val placements = System.getProperty("placements", "level_end,double_coin").split(",")
        ADManager.asInstance.requestServiceConfig(activity, "player1", 1)
        // Waits 10 s at most; a placement the config lacks makes this time out.
        awaitMain { placements.all { ADManager.asInstance.isAdReady(it) } && CollapsibleBannerManager.asInstance().isReady() }

        for (placement in placements) {
            println("example: $placement isAdReady=${ADManager.asInstance.isAdReady(placement)}")
            println("example: $placement showAd=${ADManager.asInstance.showAd(placement, activity)}")
            // One looper pass delivers the show's callbacks before the next show.
            awaitMain { true }
        }
        ADManager.asInstance.displayBanner("admob_banner", activity)
        println("example: after displayBanner, banners shown: ${banners(activity).count { it.visibility == View.VISIBLE }}")
        ADManager.asInstance.hiddenBanner("admob_banner", activity)
        println("example: after hiddenBanner, banners shown: ${banners(activity).count { it.visibility == View.VISIBLE }}")
        // Flushes report lines posted to the float window before it is printed.
        awaitMain { true }

        println("example: float window:\n  " + floatWindowText().trim().replace("\n", "\n  "))
    }
}
