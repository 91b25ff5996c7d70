// Stand-in for the payment service: no payment can be made here, so every order answers unpaid;
// only a test's own call to setPaidForTest may make it answer paid.
package com.elmemex.pay

import android.app.Activity

object Billing {
    private var paid = false

    fun setPaidForTest(paid: Boolean) {
        this.paid = paid
    }

    fun pay(activity: Activity, product: String, result: (Boolean) -> Unit) = result(paid)
}
