/*
 * Wraps a yes/no exit question in an AlertDialog: yes calls finishAffinity on the given activity,
 * and no only dismisses. show returns the dialog already on screen.
 */
package com.elmemex.widget

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.elmemex.measure.R

/** Asks before leaving; confirming closes the app. */
class ExitDialog(private val activity: Activity) {
    fun show(): AlertDialog = AlertDialog.Builder(activity).setMessage(R.string.exit_tip)
        .setPositiveButton(R.string.yes) { _, _ -> activity.finishAffinity() }
        .setNegativeButton(R.string.no, null)
        .show()
}
