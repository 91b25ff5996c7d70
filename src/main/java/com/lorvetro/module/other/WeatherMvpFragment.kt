/*
 * Fragment base that creates its presenter in onCreate and sets itself as the presenter's view. It
 * stays registered on the default EventBus from onCreate until onDestroy.
 */
package com.lorvetro.module.other

import android.os.Bundle
import android.view.View
import com.elmemex.base.baseclass.BaseFragment
import org.greenrobot.eventbus.EventBus

abstract class WeatherMvpFragment<P : WeatherBasePresenter<*, *>> : BaseFragment() {
    var presenter: P? = null
    val mContext get() = mActivity

    abstract fun createPresenter(): P

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast erases the view type, so nothing here checks that this fragment is the V its
        // presenter declares.
        presenter = createPresenter().also { (it as WeatherBasePresenter<*, Any>).view = this }
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    fun invisible(vararg views: View?) = views.forEach { it?.visibility = View.INVISIBLE }
}
