/*
 * Stand-in for Unity's player (the game engine, not rebuilt here): it logs under the tag "Unity"
 * what the game would receive.
 */
package com.unity3d.player

import android.util.Log

object UnityPlayer {
    fun UnitySendMessage(gameObject: String, method: String, message: String) {
        // Only logs, where Unity would deliver the message.
        Log.i("Unity", "$gameObject.$method($message)")
    }
}
