/*
 * Shows a dialog that lists permissions the user has refused; its positive button opens the app's
 * settings screen through AndPermission, and cancel only closes it.
 */
package com.elmemex.ad.permission

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.elmemex.measure.R
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission

/** For always-denied permissions: a dialog that leads to the app's settings page. */
class PermissionSetting(private val context: Context?) {
    fun showSetting(permissions: List<String>) {
        // With a null context, nothing is shown.
        val context = context ?: return
        AlertDialog.Builder(context).setCancelable(false).setTitle(R.string.permission_title)
            .setMessage(context.getString(R.string.permission_setting, Permission.transformText(context, permissions).joinToString("、")))
            .setPositiveButton(R.string.permission_to_setting) { _, _ -> AndPermission.with(context).runtime().setting().start(1) }
            .setNegativeButton(R.string.permission_cancel, null)
            .show()
    }
}
