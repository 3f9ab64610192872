/*
 * Shared helpers for the ad tests. They start the game activity as the host would and point the
 * SDK at a MockWebServer through the server system property. They also pump Robolectric's main
 * looper until a condition holds, and read results back from the float window text, the content
 * view's AdViews and the Unity log tag.
 */
package com.fenlazo.ad

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.fenlazo.FloatWindowUtil
import com.fenlazo.ad.net.ApiFactory
import com.fenlazo.firebase.FirebaseManager
import com.google.android.gms.ads.AdView
import com.google.gson.JsonParser
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File

/** The config that the config server stand-in's file holds for the app id the SDK asks with. */
fun servedConfig(): String =
    JsonParser.parseString(File("stubs/configserver/adConfig.json").readText()).asJsonObject["YOUR_APP_ID"].toString()

/** Runs the main looper, as the app's main thread would, until [done] holds (10 s at most). */
fun awaitMain(done: () -> Boolean) {
    // Both idle and the sleep are needed: idle runs work posted to the main thread, and the sleep
    // gives work on other threads, such as network replies, time to arrive and post theirs.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        // Throws IllegalStateException once 10 s pass without done holding.
        check(System.currentTimeMillis() < end) { "timed out waiting on the main looper" }
        Thread.sleep(10)
    }
}

/**
 * Throws NullPointerException if show has not run yet, since asInstance is null until then.
 */
fun floatWindowText(): String = FloatWindowUtil.asInstance()!!.textView.text.toString()

/** The banners in the activity's content. */
fun banners(activity: Activity): List<AdView> {
    val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
    // Only direct children of the content view are found, so a banner nested in another layout
    // would be missed.
    return (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<AdView>()
}

fun unityMessages(): List<String> = ShadowLog.getLogsForTag("Unity").map { it.msg }

/** The game's activity, with Firebase started and the debug float window shown, as the host does. */
fun startGame(): Activity {
    // setup drives the activity through create and resume, so its content view exists when the
    // float window is added.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    FirebaseManager.init(activity)
    FloatWindowUtil.show(activity)
    return activity
}

/** Points the SDK at a local config server that answers [response]. */
fun configServer(response: MockResponse): MockWebServer {
    val server = MockWebServer()
    // Only one response is enqueued, so each server is meant for a single config request.
    server.enqueue(response)
    // url("/") gives the base URL with a trailing slash, as the Retrofit base URL needs.
    System.setProperty(ApiFactory.SERVER_SETTING, server.url("/").toString())
    return server
}

/** Gets the served config and waits until the interstitial and reward placements are loaded. */
fun loadServedAds(activity: Activity) {
    val server = configServer(MockResponse().setBody(servedConfig()))
    ADManager.asInstance.requestServiceConfig(activity, "user1", 3)
    awaitMain { ADManager.asInstance.isAdReady("level_end") && ADManager.asInstance.isAdReady("double_coin") }
    // The server is shut down only after the wait, since the request must be answered first.
    server.shutdown()
}

/** The SDK's singletons outlive a test: drop what the placements hold. */
fun releasePlacements() {
    // Only the served config's two placements are released; a test that loads other units releases
    // them itself.
    listOf("level_end", "double_coin").forEach { ADManager.asInstance.releaseAd(it) }
}
