/*
 * Retrofit GET of ad/config with five query strings; the body becomes ADData, delivered as an
 * RxJava Observable.
 */
package com.fenlazo.ad.net

import com.fenlazo.ad.bean.ADData
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface ADApi {
    @GET("ad/config")
    fun getADConfig(
        @Query("appId") appId: String,
        @Query("userId") userId: String,
        @Query("country") country: String,
        @Query("version") version: String,
        @Query("days") days: String
    ): Observable<ADData>
}
