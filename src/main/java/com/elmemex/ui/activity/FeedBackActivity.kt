/*
 * The feedback screen. The trimmed text is checked for emptiness and sent through
 * LoginUtils.service off the main thread; the screen closes only after a successful reply, while a
 * failure shows a toast and keeps the text for another try.
 */
package com.elmemex.ui.activity

import android.view.View
import android.widget.EditText
import com.elmemex.base.baseclass.BaseActivity
import com.elmemex.base.util.toast
import com.elmemex.measure.R
import com.elmemex.utils.LoginUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class FeedBackActivity : BaseActivity() {
    override fun getLayoutId() = R.layout.activity_feedback

    override fun isActionBar() = true

    override fun initView() {
        setTitleText(R.string.feedback)
        findViewById<View>(R.id.feedback_submit).setOnClickListener {
            // Whitespace-only input counts as empty because it is trimmed first.
            val content = findViewById<EditText>(R.id.feedback_text).text.toString().trim()
            if (content.isEmpty()) {
                toast(this, R.string.feedback_empty)
                return@setOnClickListener
            }
            // The request runs on the io scheduler, and both outcomes are handled on the main
            // thread, where the toasts and finish() run.
            LoginUtils.service.feedback(content).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    toast(this, R.string.feedback_success)
                    finish()
                }, { toast(this, R.string.request_failed) })
        }
    }
}
