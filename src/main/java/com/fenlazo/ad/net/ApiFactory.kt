/*
 * Builds a fresh Retrofit client for ADApi on each call, with Gson parsing and RxJava 3 call
 * adapters.
 */
package com.fenlazo.ad.net

import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class ApiFactory {

    fun getADApi(): ADApi {
        return Retrofit.Builder()
            .baseUrl(System.getProperty(SERVER_SETTING, "http://localhost:8080/")!!)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
            .build()
            .create(ADApi::class.java)
    }

    companion object {
        /**
         * System property with the config server's base URL, ending in "/".
         */
        const val SERVER_SETTING = "fenlazo.ad.server"
    }
}
