/*
 * Declares a Retrofit GET that fetches ad configuration for a package name, version and channel as
 * an Rx Observable.
 */
package com.elmemex.base.api

import com.elmemex.base.bean.ad.AdsConfig
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

interface AdService {
    @GET("/ytkapplicaton/anYouHuachizi")
    fun getADConfig(@Query("name") name: String = "com.youhua.androidruler", @Query("version") version: String, @Query("channel") channel: String): Observable<AdsConfig>

}
