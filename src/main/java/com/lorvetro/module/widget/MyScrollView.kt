/*
 * NestedScrollView that passes each scroll position change to one optional listener after the base
 * handling. Setting a listener replaces the previous one.
 */
package com.lorvetro.module.widget

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

class MyScrollView(context: Context, attrs: AttributeSet?) : NestedScrollView(context, attrs) {
    private var listener: OnScrollChanged? = null

    fun setOnScrollChanged(listener: OnScrollChanged) {
        this.listener = listener
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        listener?.onScroll(l, t, oldl, oldt)
    }

    interface OnScrollChanged {
        fun onScroll(currentX: Int, currentY: Int, oldX: Int, oldY: Int)
    }
}
