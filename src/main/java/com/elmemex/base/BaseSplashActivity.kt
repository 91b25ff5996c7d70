/*
 * Shows a full-screen splash image, then after one second opens the home screen or the agreement
 * screen, depending on a stored flag.
 */
package com.elmemex.base

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.elmemex.base.util.SPUtil

class BaseSplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageView = ImageView(this)
        imageView.setBackgroundResource(R.mipmap.splash)
        setContentView(imageView)
        BaseConstant.mainHandler.postDelayed({
            // 隐私政策
            if (SPUtil.getInstance().getBoolean(AgreementActivity.key, false)) {
                startActivity(Intent(this, Jump.homeActivityCls));
            } else {
                startActivity(Intent(this, AgreementActivity::class.java))
            }
            // Finishing here keeps the splash off the back stack, so Back from the next screen
            // does not return to it.
            finish()
        }, 1000)
    }
}
