/*
 * Stand-in for Firebase (an analytics service, not rebuilt here): initializeApp only logs that it
 * ran.
 */
package com.google.firebase

import android.content.Context
import android.util.Log

class FirebaseApp private constructor() {
    companion object {
        fun initializeApp(context: Context): FirebaseApp {
            // Only logs, where Firebase would set up its services.
            Log.i("Firebase", "initializeApp ${context.packageName}")
            return FirebaseApp()
        }
    }
}
