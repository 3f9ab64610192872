/*
 * Adds typed String and Float reads and writes to SpUtil over its own fenlazo_ad_sp file; writes
 * use apply, so they are visible in memory at once and reach disk later.
 */
package com.fenlazo.ad.utils

import com.fenlazo.SpUtil

/**
 * The ad SDK's own store: the cached config and the running revenue total.
 */
class AdSpUtil private constructor() : SpUtil("fenlazo_ad_sp") {

    fun getString(key: String, default: String = ""): String = prefs.getString(key, default) ?: default

    fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun getFloat(key: String, default: Float): Float = prefs.getFloat(key, default)

    fun putFloat(key: String, value: Float) {
        prefs.edit().putFloat(key, value).apply()
    }

    companion object {
        private val instance = AdSpUtil()

        fun getInstance(): AdSpUtil = instance
    }
}
