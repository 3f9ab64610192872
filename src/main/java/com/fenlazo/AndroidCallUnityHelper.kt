/*
 * Sends a message to the game through UnityPlayer.UnitySendMessage, addressed by the object and
 * method names that the last setCallParams call stored for the whole process.
 */
package com.fenlazo

import com.unity3d.player.UnityPlayer

/**
 * Sends results to the game: setCallParams names the receiving game object and method.
 */
object AndroidCallUnityHelper {
    private var gameObject = ""
    private var method = ""

    fun setCallParams(gameObject: String, method: String) {
        this.gameObject = gameObject
        this.method = method
    }

    fun invokeMethod(message: String) {
        UnityPlayer.UnitySendMessage(gameObject, method, message)
    }
}
