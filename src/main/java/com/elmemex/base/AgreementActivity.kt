/*
 * The consent screen. Two links open AgreementContentActivity with a flag that picks which text to
 * show, agreeing records consent under key and moves to the home screen, and disagreeing only
 * closes the screen.
 */
package com.elmemex.base

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.elmemex.base.util.SPUtil

class AgreementActivity : AppCompatActivity() {
    companion object {
        const val key = "agreement_key"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agreement)
        // These flag values are the ones AgreementContentActivity compares against.
        mapOf(R.id.fuwu to "fuwu", R.id.yingsi to "yingsi").forEach { (id, flag) ->
            findViewById<View>(id).setOnClickListener {
                startActivity(Intent(this, AgreementContentActivity::class.java).putExtra("agreement_flag", flag))
            }
        }
        findViewById<View>(R.id.agree).setOnClickListener {
            // Consent is stored before leaving, and the home class must already be set in Jump by
            // the application.
            SPUtil.getInstance().putBoolean(key, true)
            startActivity(Intent(this, Jump.homeActivityCls))
            finish()
        }
        findViewById<View>(R.id.disagree).setOnClickListener { finish() }
    }
}
