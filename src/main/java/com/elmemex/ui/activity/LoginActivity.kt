/*
 * Login screen: the submit button reads the phone and password fields and rejects an empty one
 * with a toast. Otherwise it shows a loading indicator and sends both through LoginUtils.login. A
 * null answer is reported as a failed request, code 0 as success and any other code as a rejected
 * login.
 */
package com.elmemex.ui.activity

import android.view.View
import android.widget.EditText
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.toast
import com.elmemex.measure.R
import com.elmemex.utils.LoginUtils

class LoginActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_login

    override fun isActionBar() = true

    override fun initView() {
        setTitleText(R.string.login)
        findViewById<View>(R.id.login_submit).setOnClickListener {
            // The phone is trimmed but the password is taken as typed, so spaces around it stay
            // part of it.
            val phone = findViewById<EditText>(R.id.login_phone).text.toString().trim()
            val password = findViewById<EditText>(R.id.login_password).text.toString()
            if (phone.isEmpty() || password.isEmpty()) {
                toast(this, R.string.login_empty)
                return@setOnClickListener
            }
            showLoading()
            LoginUtils.login(LoginUtils.service.loginByMobile(phone, password)) {
                dismissLoading()
                when (it?.code) {
                    null -> toast(this, R.string.request_failed)
                    0 -> {
                        // username and userpwd are the keys LoginUtils.loginByMobile reads to log
                        // in again without this screen; by now LoginUtils.login has already stored
                        // the user bean and VIP flag.
                        SPUtil.getInstance().putBoolean("islogin", true)
                        SPUtil.getInstance().putString("username", phone)
                        SPUtil.getInstance().putString("userpwd", password)
                        toast(this, R.string.login_success)
                        finish()
                    }
                    else -> toast(this, R.string.login_failed)
                }
            }
        }
    }
}
