/*
 * Builds a Retrofit implementation of a service interface against the server address from
 * resources, with Gson conversion and RxJava 2 return types.
 */
package com.elmemex.base.retrofitnet

import com.elmemex.base.BaseConstant
import com.elmemex.base.R
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object HttpUtils {
    /**
     * A new Retrofit is built on each call, and BaseConstant.application must already be set.
     */
    fun <T> setServiceForIxravoConfig(service: Class<T>): T = Retrofit.Builder()
        .baseUrl(BaseConstant.application.getString(R.string.server_url))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build().create(service)
}
