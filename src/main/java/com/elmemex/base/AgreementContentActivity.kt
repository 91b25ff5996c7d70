/*
 * Shows the service terms or the privacy policy under the base action bar, chosen by the flag that
 * AgreementActivity passes.
 */
package com.elmemex.base

import android.widget.TextView
import com.elmemex.base.baseclass.BaseActivity

class AgreementContentActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_agreement_content

    override fun isActionBar() = true

    override fun initView() {
        // Any flag other than "fuwu", including a missing extra, shows the privacy policy.
        val service = intent.getStringExtra("agreement_flag") == "fuwu"
        setTitleText(if (service) R.string.service_terms else R.string.privacy_policy)
        findViewById<TextView>(R.id.content).setText(if (service) R.string.service_terms_text else R.string.privacy_policy_text)
    }
}
