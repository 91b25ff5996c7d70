/*
 * Yes/no dialogs: ConfirmDialog builds an AlertDialog with the given message and sends both
 * buttons to one shared listener. The two subclasses differ only in the message and in the name of
 * the setter that installs that listener.
 */
package com.elmemex.ui.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.elmemex.measure.R

open class ConfirmDialog(private val message: Int) : DialogFragment() {
    /**
     * Until a setter runs this stays null, and the buttons then only close the dialog without any
     * callback.
     */
    protected var listener: DialogExitLogin.DialogExitLoginListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext()).setMessage(message)
        .setPositiveButton(R.string.yes) { _, _ -> listener?.yes() }
        .setNegativeButton(R.string.no) { _, _ -> listener?.no() }
        .create()
}

class DialogExitLogin : ConfirmDialog(R.string.exit_login_tip) {
    interface DialogExitLoginListener {
        fun yes()
        fun no()
    }

    fun setLoginListener(listener: DialogExitLoginListener) {
        this.listener = listener
    }
}

class DialogDeleteUser : ConfirmDialog(R.string.delete_user_tip) {
    fun setZhuXiaoListener(listener: DialogExitLogin.DialogExitLoginListener) {
        this.listener = listener
    }
}
