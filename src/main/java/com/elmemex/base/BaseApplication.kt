/*
 * Stores the Application and the package name in shared static fields at startup; they stay unset
 * until onCreate runs.
 */
package com.elmemex.base

import android.app.Application

open class BaseApplication : Application() {
    companion object {
        lateinit var application: Application
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        BaseConstant.application = this
        BaseConstant.packageName = packageName
    }
}
