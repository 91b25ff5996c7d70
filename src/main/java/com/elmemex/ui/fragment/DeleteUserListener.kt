/*
 * Answers of the account-deletion dialog: both dismiss it, and yes also shows loading and posts
 * the stored username to the delete endpoint. fragment.msg gets 0 after deleteData on code 0, 1
 * for any other code and 2 when the request errors.
 */
package com.elmemex.ui.fragment

import com.elmemex.base.util.SPUtil
import com.elmemex.ui.dialog.DialogDeleteUser
import com.elmemex.ui.dialog.DialogExitLogin
import com.elmemex.utils.LoginUtils
import io.reactivex.schedulers.Schedulers

/** Confirmed: removes the account on the server, then clears the local data; the fragment's handler reports the outcome. */
class DeleteUserListener(private val fragment: SettingFragment, private val dialog: DialogDeleteUser) : DialogExitLogin.DialogExitLoginListener {
    override fun yes() {
        dialog.dismiss()
        fragment.showLoading()
        // Only subscribeOn is set, so unlike LoginUtils.login the callbacks are not moved to the
        // main thread.
        LoginUtils.service.deleteUser(SPUtil.getInstance().getString("username", "")).subscribeOn(Schedulers.io())
            .subscribe({
                if (it.code == 0) {
                    fragment.deleteData()
                    fragment.msg(0)
                } else {
                    fragment.msg(1)
                }
            }, { fragment.msg(2) })
    }

    override fun no() = dialog.dismiss()
}
