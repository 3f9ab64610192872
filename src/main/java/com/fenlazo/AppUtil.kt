/*
 * Looks up the running app's own package info through PackageManager to read its version name.
 */
package com.fenlazo

import android.content.Context

object AppUtil {
    /**
     * The version name of the host app's package, "" when it has none.
     */
    fun getAppVersionName(context: Context): String {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
}
