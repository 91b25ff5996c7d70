/*
 * The base for the app's screens. onCreate either nests the subclass layout inside a shared frame
 * with a title, back button and right icon, or uses the layout alone. It then creates the
 * ImmersionBar handle and calls initView, so subclasses can look up views and set the title there.
 * The title, back and icon helpers do nothing when the frame is absent.
 */
package com.elmemex.base.baseclass

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.elmemex.base.R
import com.gyf.immersionbar.ImmersionBar

fun Context.loadingDialog() = Dialog(this).apply { setContentView(ProgressBar(context)) }

abstract class BaseActivity : AppCompatActivity() {
    lateinit var mImmersionBar: ImmersionBar

    /**
     * The JVM getter name is changed so this property's getter does not clash with the
     * getActionBar method that the activity class already has.
     */
    @get:JvmName("getBaseActionBar")
    val actionBar: View by lazy { findViewById(R.id.base_action_bar) }

    /**
     * One dialog per activity, made on the first showLoading or dismissLoading call.
     */
    private val loading by lazy { loadingDialog() }

    abstract fun getLayoutId(): Int

    abstract fun initView()

    open fun isActionBar() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isActionBar()) {
            setContentView(R.layout.activity_base)
            // The subclass layout is inflated into base_content so it sits below the shared title
            // bar.
            layoutInflater.inflate(getLayoutId(), findViewById<ViewGroup>(R.id.base_content))
            findViewById<View>(R.id.base_back).setOnClickListener { onBackPressed() }
        } else {
            setContentView(getLayoutId())
        }
        mImmersionBar = ImmersionBar.with(this)
        // initView runs last, after the content and the ImmersionBar handle exist.
        initView()
    }

    fun setTitleText(title: Int) = setTitleText(getString(title))

    fun setTitleText(title: String) {
        findViewById<TextView>(R.id.base_title)?.text = title
    }

    fun setShowBackImg(show: Boolean) {
        findViewById<View>(R.id.base_back)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setActionBarRightIcon(icon: Int, action: () -> Unit) {
        findViewById<ImageView>(R.id.base_right)?.run {
            setImageResource(icon)
            visibility = View.VISIBLE
            setOnClickListener { action() }
        }
    }

    fun showLoading() = loading.show()

    fun dismissLoading() = loading.dismiss()
}
