// Stand-in for the AgentWeb library: a plain WebView in the given parent that steps back through its history.
package com.just.agentweb

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

class AgentWeb private constructor(val webView: WebView) {
    companion object {
        fun with(activity: Activity) = Builder(activity)
    }

    class Builder(private val activity: Activity) {
        private lateinit var webView: WebView
        fun setAgentWebParent(parent: ViewGroup, params: ViewGroup.LayoutParams) = apply {
            webView = WebView(activity).apply { webViewClient = WebViewClient() }
            parent.addView(webView, params)
        }
        fun useDefaultIndicator() = this
        fun createAgentWeb() = this
        fun ready() = this
        fun go(url: String) = AgentWeb(webView).apply { webView.loadUrl(url) }
    }

    fun back() = webView.canGoBack().also { if (it) webView.goBack() }
}
