/*
 * Starts the default Firebase app and, only after that returns, sets a flag that other code reads.
 */
package com.fenlazo.firebase

import android.content.Context
import com.google.firebase.FirebaseApp

object FirebaseManager {
    /**
     * Reports reach the float window only once this is true.
     */
    var initSuccess = false

    fun init(context: Context) {
        FirebaseApp.initializeApp(context)
        initSuccess = true
    }
}
