package com.elmemex.base.util.permission

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.elmemex.base.util.toast

object PermissionUtils {
    /** Runs [granted] when every permission is held; otherwise shows [tip] and asks with request code 2. */
    fun askPermission(activity: Activity, tip: String, permissions: Array<String>, granted: () -> Unit) {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            granted()
        } else {
            toast(activity, tip)
            ActivityCompat.requestPermissions(activity, permissions, 2)
        }
    }
}
