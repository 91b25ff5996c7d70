/*
 * Small stateless helpers: toasts that ignore a null Context, debug and error logging, Gson
 * parsing, and status-bar tweaks. They also start activities, either directly or by a route path
 * matched against this app's declared activities, which uses BaseConstant.application.
 */
package com.elmemex.base.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.elmemex.base.BaseConstant
import com.elmemex.base.R
import com.google.gson.Gson

fun toast(context: Context?, text: CharSequence) {
    context?.let { Toast.makeText(it, text, Toast.LENGTH_SHORT).show() }
}

fun toast(context: Context?, res: Int) {
    context?.let { toast(it, it.getString(res)) }
}

fun toast(fragment: Fragment, text: String) = toast(fragment.context, text)

fun toast(fragment: Fragment, res: Int) = toast(fragment.context, res)

/**
 * JvmName keeps these extension toasts from clashing on the JVM with toast(Fragment, ...), which
 * compiles to the same signatures.
 */
@JvmName("fragmentToast")
fun Fragment.toast(text: String) = toast(context, text)

@JvmName("fragmentToast")
fun Fragment.toast(res: Int) = toast(context, res)

fun lg(msg: String) {
    Log.d("lg", msg)
}

object LogUtils {
    fun e(msg: String) {
        Log.e("LogUtils", msg)
    }
}

class ToastUtils private constructor(private val context: Context?) {
    companion object {
        fun getInstance(context: Context?) = ToastUtils(context)
    }

    fun showShortToast(text: String) = toast(context, text)
}

object GsonUtils {
    /**
     * A new Gson is made on each call, and malformed JSON makes Gson throw.
     */
    fun <T> parseObject(json: String?, cls: Class<T>): T = Gson().fromJson(json, cls)
}

object IntentUtils {
    fun toActivity(context: Context?, cls: Class<*>) {
        context?.startActivity(Intent(context, cls))
    }

    /** Opens the activity of this app whose simple name is the route's last segment. */
    fun toActivity(path: String) {
        val app = BaseConstant.application
        // For example, "/tool/CompassActivity" yields CompassActivity, which is compared with the
        // part of each declared class name after its last dot; the first match wins, and if
        // nothing matches, route_missing is shown.
        val name = path.substringAfterLast('/')
        val activity = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES)
            .activities?.firstOrNull { it.name.substringAfterLast('.') == name }
        if (activity == null) {
            toast(app, app.getString(R.string.route_missing, path))
        } else {
            // NEW_TASK is needed because the start comes from the Application context rather than
            // from an activity.
            app.startActivity(Intent().setClassName(app, activity.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

object BarUtils {
    fun setStatusBarAlpha(activity: Activity, alpha: Int) {
        // Alpha 0 gives a transparent bar, and 255 gives an opaque black one.
        activity.window.statusBarColor = Color.argb(alpha, 0, 0, 0)
    }

    fun addMarginTopEqualStatusBarHeight(view: View) {
        // Adds the platform status_bar_height to the top margin, or nothing if that dimension or
        // margin params are missing; calling it twice adds the height twice.
        val id = view.resources.getIdentifier("status_bar_height", "dimen", "android")
        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let { it.topMargin += if (id > 0) view.resources.getDimensionPixelSize(id) else 0 }
    }
}
