/*
 * Chooses a country code for the device from two sources, SIM first.
 */
package com.fenlazo

import android.content.Context
import android.telephony.TelephonyManager
import java.util.Locale

object DeviceUtil {
    /**
     * The SIM's country code, else the locale's; null when neither has one.
     */
    fun getDeviceCountryCode(context: Context): String? {
        val simCountry = context.getSystemService(TelephonyManager::class.java)?.simCountryIso
        // Null and blank values are skipped, so with no SIM the default locale's country is used,
        // e.g. locale en_US gives US.
        return listOf(simCountry, Locale.getDefault().country).firstOrNull { !it.isNullOrBlank() }
    }
}
