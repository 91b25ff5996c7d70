package com.elmemex

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.elmemex.base.util.SPUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets io-thread work (calls to the stand-in server) finish and its main-thread results run. */
fun waitFor(check: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (check()) return
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/** The app fetches the ad config at start; waits until it is stored. */
fun awaitAdConfig() = waitFor { SPUtil.getInstance().getString("home_page") != null }

fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

/** Waits for the next startActivity call (AndPermission answers from a background task) and returns its intent. */
fun awaitStarted(): Intent {
    var intent: Intent? = null
    waitFor { nextStarted().also { intent = it } != null }
    return intent!!
}

/** Starts the activity that the last startActivity call asked for, as the system would. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> follow(): T = nextStarted()!!.let {
    Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<T>, it).setup().get()
}

fun View.click(id: Int) {
    findViewById<View>(id).performClick()
    idle()
}

fun Activity.click(id: Int) = window.decorView.click(id)

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

fun Activity.text(id: Int) = window.decorView.text(id)

fun toastText(): String? = ShadowToast.getTextOfLatestToast()

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

fun Dialog.message() = findViewById<TextView>(android.R.id.message).text.toString()

fun Dialog.press(button: Int) {
    findViewById<View>(button).performClick()
    idle()
}
