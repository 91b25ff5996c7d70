/*
 * Robolectric tests of the launch path: splash, agreement and home, plus the agreement content and
 * web view screens. follow starts the activity that the last startActivity asked for, and reached
 * prints the visible texts of each screen it is given.
 */
package com.elmemex.base

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.elmemex.follow
import com.elmemex.nextStarted
import com.elmemex.ui.activity.RulerHomeTabActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    /**
     * Collects non-blank texts of visible views depth-first; a hidden group hides all its
     * children.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }

    private fun <T : Activity> reached(activity: T) = activity.also {
        println("== ${it.javaClass.simpleName}: ${texts(it.window.decorView).joinToString(" | ")}")
    }

    private fun splash(): BaseSplashActivity {
        val splash = reached(Robolectric.buildActivity(BaseSplashActivity::class.java).setup().get())
        // Moves the main looper one second ahead, after which the splash is expected to have
        // finished.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(splash.isFinishing)
        return splash
    }

    /** The start run: splash, then the agreement on a first run, then the home; the next launch goes home directly. */
    @Test
    fun start() {
        splash()
        val agreement = reached(follow<AgreementActivity>())
        agreement.findViewById<View>(R.id.agree).performClick()
        val home = reached(follow<RulerHomeTabActivity>())
        assertFalse(home.isFinishing)
        // A second splash after agreeing is expected to start the home directly.
        splash()
        assertEquals(RulerHomeTabActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun disagreeClosesTheApp() {
        splash()
        val agreement = follow<AgreementActivity>()
        agreement.findViewById<View>(R.id.disagree).performClick()
        assertTrue(agreement.isFinishing)
        assertEquals(null, nextStarted())
    }

    @Test
    fun agreementContentShowsTheAskedText() {
        // Each agreement_flag value is expected to show its own string resource in the content
        // view.
        for ((flag, text) in listOf("fuwu" to R.string.service_terms_text, "yingsi" to R.string.privacy_policy_text)) {
            val intent = Intent().putExtra("agreement_flag", flag)
            val activity = Robolectric.buildActivity(AgreementContentActivity::class.java, intent).setup().get()
            assertEquals(activity.getString(text), activity.findViewById<TextView>(R.id.content).text.toString())
        }
    }

    @Test
    fun webViewLoadsItsPageAndStepsBack() {
        // Builds the activity and takes the WebView as the first child of its view container.
        fun web(intent: Intent) = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
            .let { it to (it.findViewById<LinearLayout>(R.id.view).getChildAt(0) as WebView) }
        assertEquals("http://www.baidu.com", shadowOf(web(Intent()).second).lastLoadedUrl)
        val (activity, webView) = web(Intent().putExtra(WebViewActivity.URL_KEY, "http://localhost/a"))
        assertEquals("http://localhost/a", shadowOf(webView).lastLoadedUrl)
        // With two history entries, the first back press goes back in the page and the second
        // finishes the activity.
        shadowOf(webView).pushEntryToHistory("http://localhost/a")
        shadowOf(webView).pushEntryToHistory("http://localhost/b")
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
