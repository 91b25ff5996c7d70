/*
 * The settings-link config fetched through SettingLinkService by package name, channel and
 * version: a list of items, each with a switch, name, image, link type and URL.
 */
package com.elmemex.setting

import android.content.Context
import android.content.Intent
import android.net.Uri
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

class SettingLinkConfig(val data: List<SettingItem>?) {
    enum class LinkType { APK, miniprogram, BMW }

    class SettingItem(val status: Boolean, val name: String, val imageUrl: String, val linkType: LinkType?, val url: String) {
        fun openMiniProgram() {}

        /**
         * Opens url with ACTION_VIEW; if no app handles the URL, startActivity throws.
         */
        fun openBmw(context: Context) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

interface SettingLinkService {
    @GET("/setting/links")
    fun getSettingConfig(@Query("name") pkg: String, @Query("channel") channel: String, @Query("version") version: String): Observable<SettingLinkConfig>
}
