/*
 * A rationale dialog for an AndPermission runtime request: it names the denied permissions in
 * readable form and lets the user retry the request or cancel it.
 */
package com.elmemex.ad.permission

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.elmemex.measure.R
import com.yanzhenjie.permission.Rationale
import com.yanzhenjie.permission.RequestExecutor
import com.yanzhenjie.permission.runtime.Permission

/** Explains why the denied permissions are needed, then asks again or cancels. */
class DefaultRationale : Rationale<List<String>> {
    override fun showRationale(context: Context, permissions: List<String>, executor: RequestExecutor) {
        // The dialog can't be cancelled, so it closes only through one of the two buttons, and
        // each button resolves the executor.
        AlertDialog.Builder(context).setCancelable(false).setTitle(R.string.permission_title)
            .setMessage(context.getString(R.string.permission_rationale, Permission.transformText(context, permissions).joinToString("、")))
            .setPositiveButton(R.string.permission_continue) { _, _ -> executor.execute() }
            .setNegativeButton(R.string.permission_cancel) { _, _ -> executor.cancel() }
            .show()
    }
}
