/*
 * Stand-in for AppLovin's SDK utilities: a tablet is a screen whose smallest width is 600 dp or more.
 */
package com.applovin.sdk

import android.content.Context

object AppLovinSdkUtils {
    fun isTablet(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600
}
