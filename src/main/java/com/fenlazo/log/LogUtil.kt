/*
 * Thin wrapper over android.util.Log; a null message is logged as the text null.
 */
package com.fenlazo.log

import android.util.Log

/**
 * Writes to android.util.Log; any message object is logged through its toString.
 */
object LogUtil {
    fun d(tag: String, msg: Any?) {
        Log.d(tag, msg.toString())
    }

    fun e(tag: String, msg: Any?) {
        Log.e(tag, msg.toString())
    }
}
