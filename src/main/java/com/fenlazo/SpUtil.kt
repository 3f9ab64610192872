/*
 * Wraps one named, app-private SharedPreferences file for subclasses and for the shared fenlazo_sp
 * instance.
 */
package com.fenlazo

import android.content.Context
import android.content.SharedPreferences

/**
 * Key-value store over SharedPreferences of the given file name.
 */
open class SpUtil(private val name: String) {

    /**
     * Fetched anew on each access from the companion's context, so any read before context is set
     * throws UninitializedPropertyAccessException.
     */
    protected val prefs: SharedPreferences
        get() = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    fun contains(key: String): Boolean = prefs.contains(key)

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    companion object {
        /**
         * Handed on by ADManager.requestServiceConfig, the first call that holds one.
         */
        lateinit var context: Context

        private val instance = SpUtil("fenlazo_sp")

        fun getInstance(): SpUtil = instance
    }
}
