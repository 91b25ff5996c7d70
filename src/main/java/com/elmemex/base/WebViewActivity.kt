package com.elmemex.base

import android.view.View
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
        // Without a URL extra, a fixed default page opens.
        val urlKey = intent.getStringExtra(URL_KEY) ?: "http://www.baidu.com"
        // R.id.view must be a LinearLayout or this cast throws; -1, -1 is MATCH_PARENT for both
        // width and height.
        agentWeb = AgentWeb.with(this).setAgentWebParent(findViewById<View>(R.id.view) as LinearLayout, LinearLayout.LayoutParams(-1, -1))
                .useDefaultIndicator()
                .createAgentWeb()
                .ready()
                .go(urlKey)

    }

    override fun onBackPressed() {
        // Leave the screen only when there is no web history to step back through.
        if (agentWeb?.back() != true) {
            super.onBackPressed()
        }
    }

}
