/*
 * Membership screen: the stored VIP flag picks the tip text and hides the pay button for members.
 * For everyone else, tapping the button calls Billing.pay with "vip" and waits for a paid/unpaid
 * answer.
 */
package com.elmemex.ui.activity

import android.view.View
import android.widget.TextView
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.SPUtil
import com.elmemex.base.util.toast
import com.elmemex.measure.R
import com.elmemex.pay.Billing
import com.elmemex.utils.GetDataUtils

class PayActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_pay

    override fun isActionBar() = true

    override fun initView() {
        setTitleText(R.string.vip)
        val vip = GetDataUtils.isVip()
        findViewById<TextView>(R.id.pay_tip).setText(if (vip) R.string.vip_already else R.string.vip_offer)
        findViewById<View>(R.id.pay_button).visibility = if (vip) View.GONE else View.VISIBLE
        findViewById<View>(R.id.pay_button).setOnClickListener {
            Billing.pay(this, "vip") { paid ->
                if (paid) {
                    // This sets only the local flag that GetDataUtils.isVip reads; a later code-0
                    // answer in LoginUtils.login overwrites isvip from the server's vip field.
                    SPUtil.getInstance().putBoolean("isvip", true)
                    toast(this, R.string.pay_success)
                    finish()
                } else {
                    toast(this, R.string.pay_unpaid)
                }
            }
        }
    }
}
