/*
 * The base for fragments: it inflates the subclass layout without attaching it, calls initView
 * once the view exists, and offers visibility and loading-dialog helpers.
 */
package com.elmemex.base.baseclass

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment : Fragment() {
    lateinit var mActivity: Activity

    val loadingDialog by lazy { mActivity.loadingDialog() }

    abstract fun getLayoutId(): Int

    abstract fun initView()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // mActivity is set on attach, so neither it nor loadingDialog may be used before onAttach.
        mActivity = context as Activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    /**
     * Null entries are skipped.
     */
    fun gone(vararg views: View?) = views.forEach { it?.visibility = View.GONE }

    fun visible(vararg views: View?) = views.forEach { it?.visibility = View.VISIBLE }

    fun showLoading() = loadingDialog.show()

    fun dismissLoading() = loadingDialog.dismiss()
}
