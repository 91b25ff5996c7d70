/*
 * Loads a URL passed under URL_KEY into an AgentWeb view inside R.id.view, or a default address
 * when no extra is given. Back steps through the page history before it closes the screen.
 */
package com.elmemex.base

import android.widget.LinearLayout
import com.elmemex.base.baseclass.BaseActivity
import com.just.agentweb.AgentWeb

class WebViewActivity : BaseActivity() {
    companion object{
        const val URL_KEY = "url_key"
    }
    private var agentWeb: AgentWeb? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_webview
    }

    override fun initView() {
        mImmersionBar.statusBarColor(android.R.color.transparent)
                .statusBarDarkFont(true)
                .init()
        val urlKey = intent.getStringExtra(URL_KEY) ?: "http://www.baidu.com"
        // R.id.view must be a LinearLayout; the web view fills it.
        agentWeb = AgentWeb.with(this).setAgentWebParent(findViewById<LinearLayout>(R.id.view), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .createAgentWeb()
                .ready()
                .go(urlKey)

    }

    override fun onBackPressed() {
        // If back() returns false, or agentWeb is null, the default Back runs and closes the
        // activity.
        if (agentWeb?.back() != true) {
            super.onBackPressed()
        }
    }

}
